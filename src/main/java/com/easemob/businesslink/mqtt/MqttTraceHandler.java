/*
 * Sink for tagged debug, error and exception trace output.
 */
package com.easemob.businesslink.mqtt;

/**
 * 追踪接口，用于收集MQTT服务的追踪内容
 */
 interface MqttTraceHandler {

     public void traceDebug(String tag, String message);

     public void traceError(String tag, String message);

     public void traceException(String tag, String message, Exception e);
}
