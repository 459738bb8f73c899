/*
 * Three outcome constants: OK, ERROR and NO_RESULT.
 */
package com.easemob.businesslink.mqtt;

/**
 * Class 存储MQTT服务状态的枚举常量
 *
 */
 public enum Status {
    OK,
    ERROR,
    NO_RESULT
}
