/*
 * Holds a certificate string and its parsed serial number, with no setters; it is Serializable so
 * ContactsCertificateStore can persist it inside its cached map.
 */
package com.quatetix.smt.store;

import java.io.Serializable;

/**
 * 返回证书与序列号的映射对象
 */
public class CertAndSerial implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private String cert = null;
    private String serialNum = null;

    public CertAndSerial(String serialNum, String cert){
    	this.serialNum = serialNum;
    	this.cert = cert;
    }

    public String getCert() {
        return cert;
    }

    public String getSerialNum() {
        return serialNum;
    }
}
