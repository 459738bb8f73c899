/*
 * Pairs a device status code with either a byte result or a text message; the constructor not used
 * leaves the other field null.
 */
package com.quatetix.smt.guoxin;

public class CResult {
    public CResult(long code, byte[] result) {
        this.code = code;
        this.result = result;
    }

    public CResult(long code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public long code;

    public byte[] result;

    public String msg;
}
