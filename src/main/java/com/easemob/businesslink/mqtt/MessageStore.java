/*
 * Contract for holding inbound MQTT messages, grouped by client handle, until they are discarded.
 * storeArrived returns an ID which, together with the same handle, later names the message for
 * discardArrived. getAllArrivedMessages walks what is still held for a handle, and
 * clearArrivedMessages drops all of it.
 */
package com.easemob.businesslink.mqtt;

import java.util.Iterator;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * 按客户端句柄存储已到达的MQTT消息
 */
 public interface MessageStore{
     interface StoredMessage{

         public String getMessageId();

         public MqttMessage getMessage();

         public String getClientHandle();

         public String getTopic();

     }


     public String storeArrived(String clientHandle, String topic, MqttMessage message);//将一条inbound消息保存到messagestore里。参数是：客户端句柄、Topic、MQTT消息

     public Iterator<StoredMessage> getAllArrivedMessages(String clientHandle);//检索所有保存的inbound MQTT消息

     public boolean discardArrived(String clientHandle, String id);//通过客户端句柄和messageId删除一条缓存的inbound消息

     public void clearArrivedMessages(String clientHandle);//删除与某个客户端句柄相关联的所有已保存消息

 }
