/*
 * Runs three request/response exchanges with a key-management server over a plain TCP socket:
 * fetching a user certificate, renewing a certificate, and fetching a call key. Each public method
 * builds the same kind of body (a command byte, a version byte, then little-endian 4-byte lengths
 * and values), appends an algorithm byte and possibly an ECC signature from the device, and hands
 * it to send. send adds a 4-byte length prefix, writes it, and reads one length-prefixed reply.
 * Each method then parses the reply, checks its command and version, and verifies the server's
 * 64-byte ECC signature with the public key from ServerCertificateStore before using the payload.
 * Nothing is kept between calls apart from the address, port, device and sign flag.
 */
package com.quatetix.smt.socket;

import android.util.Log;

import com.quatetix.smt.api.DeviceApi;
import com.quatetix.smt.api.SMTApi;
import com.quatetix.smt.debug.Debug;
import com.quatetix.smt.exception.DeviceException;
import com.quatetix.smt.exception.SMTException;
import com.quatetix.smt.store.ServerCertificateStore;
import com.quatetix.util.Bytes;
import com.quatetix.util.encoders.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Holds one server endpoint and one DeviceApi, which does all signing, verifying and decrypting.
 * Every public method opens and closes its own connection, so calls do not depend on each other's
 * order.
 */
public class Cmmand {
    /**
     * Request command codes. Each reply must carry the request code plus one: 0x02 for GETKEY,
     * 0x04 for GETCERT and 0x06 for UPDATEPFX, as the parsers check.
     */
    private final byte COMM_GETKEY = 0x01;
    private final byte COMM_GETCERT = 0x03;
    private final byte COMM_UPDATEPFX = 0x05;

    //签名算法
    private final byte ALGO_NONE = 0x00;
    /**
     * Algorithm ids written after the body in both directions. Only ALGO_ECC is accepted in
     * replies, and only ECC or NONE can be sent.
     */
    private final byte ALGO_ECC = 0x02;
    private final byte ALGO_RSA_1024 = 0x01;
    private final byte ALGO_RSA_2048 = 0x03;

    /**
     * Used whenever the version is not VERSION or isSign is true. It is never downgraded in those
     * cases.
     */
    private final byte DEFAULT_ALGO = ALGO_ECC;

    /**
     * The haveOldCert value that makes getUserCert write the old certificate id. updateUserCert
     * always sends it.
     */
    private final int HASCERT = 1;
    private String url = null;
    private int port = 0;
    private DeviceApi device = null;

    /**
     * Read only when version == VERSION. In getUserCert and getCallKey, false means the request
     * goes out unsigned.
     */
    private boolean isSign = false;

    public void setSign(boolean sign) {
        isSign = sign;
    }

    public void setDevice(DeviceApi device) {
        this.device = device;
    }

    /**
     * The only version accepted in replies. It also decides whether isSign is consulted when
     * building a request.
     */
    public static final byte VERSION = 0x01;
    /**
     * Connect timeout and read timeout, in milliseconds, applied to each socket in send.
     */
    public static final int conTime = 3000;
    public static final int soTime = 10000;

    /**
     * device is needed before any request: every reply is verified through it, so a null device
     * fails on the first call.
     */
    public Cmmand(String ip, int port, DeviceApi device) {
        this.url = ip;
        this.port = port;
        this.device = device;
    }

    /**
     * Returns true when the server issued no new certificate (validFlag != 1) and false when it
     * wrote one into newCert. Any non-zero server response code ends in an exception after the
     * signature check.
     */
    public boolean getUserCert(byte version, int haveOldCert, String oldCertId,
                               String tel, byte[] newCert)
            throws SMTException {

        // Example: with version 0x01 and isSign false, this becomes ALGO_NONE. Any other version
        // keeps ECC.
        byte AlgoSign = DEFAULT_ALGO;

        if (version == VERSION) {//0x01版本且未要求签名时，不签名
            if (!isSign) {
                AlgoSign = ALGO_NONE;
            }
        }

        //拼接包
        byte[] toSign = null;
        // Body layout: cmd(1) ver(1) telLen(4) tel haveOld(4) idLen(4) [id]. For an 11-byte tel
        // and no old cert, that is 1+1+4+11+4+4 = 25 bytes.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            bos.write(COMM_GETCERT);
            bos.write(version);
            // Lengths use the platform default charset's byte count, not the character count, so
            // that they match the bytes written next.
            bos.write(Bytes.int2BytesForSmallEnd(tel.getBytes().length));
            bos.write(tel.getBytes());
            bos.write(Bytes.int2BytesForSmallEnd(haveOldCert));
            // Any value other than HASCERT means no old certificate. In that case a zero length is
            // still written, so the field is always present.
            if (haveOldCert == HASCERT) {
                bos.write(Bytes.int2BytesForSmallEnd(oldCertId.getBytes().length));
                bos.write(oldCertId.getBytes());
            } else {
                bos.write(Bytes.int2BytesForSmallEnd(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SMTException(SMTApi.ERR_SOCKET, "make package error:" + e.getMessage());
        }
        // These bytes are what the device signs. The algorithm byte and the signature are added
        // after them and are not covered.
        toSign = bos.toByteArray();

        byte[] toSend = null;
        //签名处理
        if (AlgoSign == ALGO_ECC) {
            //0x02SM2算法签名
            byte[] signature;
            try {
                // Signs with the device's internal key. A device failure keeps its error code and
                // message inside the SMTException.
                signature = device.DEV_IntECCSign(toSign);
            } catch (DeviceException e) {
                throw new SMTException(e.getErrCode(), e.getErrMsg());
            }

            //组包
            byte[] sigLen = Bytes.int2BytesForSmallEnd(signature.length);
            // Signed frame: body, algorithm byte, 4-byte signature length, signature. For a
            // 25-byte body and a 64-byte signature, that is 25+1+4+64 = 94 bytes.
            toSend = new byte[toSign.length + 1 + sigLen.length + signature.length];
            System.arraycopy(toSign, 0, toSend, 0, toSign.length);
            toSend[toSign.length] = AlgoSign;
            System.arraycopy(sigLen, 0, toSend, toSign.length + 1, sigLen.length);
            System.arraycopy(signature, 0, toSend, toSign.length + 1 + sigLen.length, signature.length);
        } else if (AlgoSign == ALGO_NONE) {
            // Unsigned frame: body plus a single ALGO_NONE byte. The 25-byte example above becomes
            // 26 bytes.
            toSend = new byte[toSign.length + 1];
            System.arraycopy(toSign, 0, toSend, 0, toSign.length);
            toSend[toSign.length] = AlgoSign;
        } else {
            // AlgoSign can only be ECC or NONE here, so these branches are reached only if the
            // constants above are changed.
            if (AlgoSign == ALGO_RSA_1024) {
                throw new SMTException(SMTApi.ERR_INVALID_PARAMETER, "unsupport sign algorithm:ALGO_RSA_1024");
            } else if (AlgoSign == ALGO_RSA_2048) {
                throw new SMTException(SMTApi.ERR_INVALID_PARAMETER, "unsupport sign algorithm:ALGO_RSA_2048");
            } else {
                throw new SMTException(SMTApi.ERR_INVALID_PARAMETER, "unsupport sign algorithm:" + AlgoSign);
            }
        }

        //发包并取出返回报文
        byte[] pack = send(url, port, toSend);

        //解包
        int offset = 0;

        // Reply layout: cmd(1) ver(1) respCode(4) [payload] algo(1) sigLen(4) sig(64). Bytes are
        // read in that order by moving offset forward.
        byte rtCommand = pack[offset++];
        if (rtCommand != 0x04) {
            throw new SMTException(SMTApi.ERR_SOCKET, "thr response command code not equal request");
        }

        byte rtVersion = pack[offset++];
        if (rtVersion != VERSION) {
            throw new SMTException(SMTApi.ERR_SOCKET, "thr response version unspported:" + rtVersion);
        }

        // The response code is read before the payload because the payload is present only when it
        // is 0.
        byte[] bRespCode = new byte[4];
        System.arraycopy(pack, offset, bRespCode, 0, 4);
        offset += 4;
        int respCode = Bytes.bytes2IntForSmallEnd(bRespCode);

        //证书处理部分
        int validFlag = 0;
        // When respCode is non-zero, the server sends no payload, so offset moves straight to the
        // algorithm byte. validFlag stays 0 in that case.
        if (respCode == 0) {
            //取有效标志
            byte[] bValidFlag = new byte[4];
            System.arraycopy(pack, offset, bValidFlag, 0, 4);
            offset += 4;
            validFlag = Bytes.bytes2IntForSmallEnd(bValidFlag);
            // A new certificate follows only when validFlag is 1. Any other value leaves newCert
            // untouched.
            if (validFlag == 1) {
                byte[] bNewCertLen = new byte[4];
                System.arraycopy(pack, offset, bNewCertLen, 0, 4);
                offset += 4;
                int newCertLen = Bytes.bytes2IntForSmallEnd(bNewCertLen);
                // The check adds 5 to the certificate length. Example: a 1000-byte certificate
                // needs newCert to hold at least 1005 bytes.
                if (newCertLen + 5 > newCert.length) {
                    throw new SMTException(SMTApi.ERR_BUFFER_TO_SMAL, "the newCert buffer to small to store returned Cert");
                }
                // newCert receives the 4-byte little-endian length followed by the certificate
                // bytes, so the caller can tell where the certificate ends.
                System.arraycopy(bNewCertLen, 0, newCert, 0, 4);
                System.arraycopy(pack, offset, newCert, 4, newCertLen);
                offset += newCertLen;
            }
        }

        //签名处理部分
        byte rtSignAlgo = pack[offset++];
        //签名算法为SM2
        if (rtSignAlgo == ALGO_ECC) {
            // ECC is the only algorithm accepted here. The signature must be exactly 64 bytes and
            // must end the packet exactly, otherwise an ERR_SERVER is thrown.
            byte[] bSignLen = new byte[4];
            System.arraycopy(pack, offset, bSignLen, 0, 4);
            offset += 4;
            int signLen = Bytes.bytes2IntForSmallEnd(bSignLen);
            if (signLen != 64) {
                throw new SMTException(SMTApi.ERR_SERVER, "the signature which the server return 's length is not 64,signlen=" + signLen);
            }
            byte[] signature = new byte[signLen];
            System.arraycopy(pack, offset, signature, 0, signLen);
            offset += signLen;

            // Extra or missing bytes after the signature mean the layout was misread, so the
            // packet is rejected before verification.
            if (offset != pack.length) {
                throw new SMTException(SMTApi.ERR_SERVER, "has done util the package is not end");
            }

            // The signed data is everything before the algorithm byte: the total minus 64
            // signature bytes, 4 length bytes and 1 algorithm byte. A 100-byte reply gives 31
            // bytes of signed data.
            byte[] indata = new byte[pack.length - signLen - 4 - 1];
            System.arraycopy(pack, 0, indata, 0, indata.length);
            // The server's public key comes from the shared ServerCertificateStore, not from the
            // reply.
            byte[] pubKey = ServerCertificateStore.getInstance().getPublic();
            boolean verify = false;
            try {
                // A device error during verification is logged together with the key, data and
                // signature, then rethrown with the device's error code.
                verify = device.DEV_ExtECCVerify(pubKey, indata, signature);
            } catch (DeviceException e) {
                //打印验签信息
                Debug.printInfo("获取用户证书验证签名出错，开始打印信息：");
                Debug.printDebug("公钥：", pubKey);
                Debug.printDebug("原文：", indata);
                Debug.printDebug("签名：", signature);

                //抛出异常
                throw new SMTException(e.getErrCode(), "Verify Server Signature Error:" + e.getErrMsg());
            }
            // A failed check gives ERR_SERVER when the server reported success, and
            // ERR_UNAUTHENTICATE_SERVER when it reported an error code.
            if (!verify) {
                long errCode = SMTApi.ERR_UNAUTHENTICATE_SERVER;
                if(respCode == 0){
                    errCode = SMTApi.ERR_SERVER;
                }

                //打印验签信息
                Debug.printInfo("获取用户证书验证签名出错，开始打印信息：");
                Debug.printDebug("公钥：", pubKey);
                Debug.printDebug("原文：", indata);
                Debug.printDebug("签名：", signature);

                //抛出异常
                throw new SMTException(errCode, "Verify Server Signature Error");
            }

            // The response code is acted on only after the signature is verified, so an error
            // reply must also carry a valid signature to be reported as an error.
            if (respCode != 0) {
                throw new SMTException(SMTApi.ERR_SERVER, "get [tel=" + tel + "] user cert,server responseCode:" + respCode);
            }

            // After a successful verification, true means no certificate was returned and false
            // means newCert was filled.
            return !(validFlag == 1);

        } else if (rtSignAlgo == ALGO_NONE) {
            // Unsigned and RSA-signed replies are always rejected with ERR_SERVER.
            throw new SMTException(SMTApi.ERR_SERVER, "unsupported sign algorithm:ALGO_NONE");
        } else // 签名算法为国际标准
        {
            if (rtSignAlgo == ALGO_RSA_1024) {
                throw new SMTException(SMTApi.ERR_SERVER, "unsupport sign algorithm:ALGO_RSA_1024");
            } else if (rtSignAlgo == ALGO_RSA_2048) {
                throw new SMTException(SMTApi.ERR_SERVER, "unsupport sign algorithm:ALGO_RSA_2048");
            } else {
                throw new SMTException(SMTApi.ERR_SERVER, "unsupported sign algorithm:" + rtSignAlgo);
            }
        }
    }

    /**
     * Requests a renewed certificate for serialNum and returns the server's certificate after
     * Base64 decoding. Any non-zero response code, or a validFlag other than 1, ends in an
     * exception.
     */
    public byte[] updateUserCert(byte version, String serialNum, String tel)
            throws SMTException {
        // Both this default and the branch below produce ALGO_ECC, so this request is always
        // signed, whatever the value of isSign.
        byte AlgoSign = DEFAULT_ALGO;

        if (version == VERSION) {
            if (!isSign) {
                AlgoSign = ALGO_ECC;
            }
        }

        byte[] toSign = null;
        // Same layout as the GETCERT body, but haveOld is always HASCERT and the serial number
        // takes the place of the old certificate id.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            bos.write(COMM_UPDATEPFX);
            bos.write(version);
            bos.write(Bytes.int2BytesForSmallEnd(tel.getBytes().length));
            bos.write(tel.getBytes());
            bos.write(Bytes.int2BytesForSmallEnd(HASCERT));
            bos.write(Bytes.int2BytesForSmallEnd(serialNum.getBytes().length));
            bos.write(serialNum.getBytes());
        } catch (Exception e) {
            throw new SMTException(SMTApi.ERR_SOCKET, "make package error:" + e.getMessage());
        }
        toSign = bos.toByteArray();

        byte[] toSend = null;
        // Framing is the same as in getUserCert: body, algorithm byte, then signature length and
        // signature.
        if (AlgoSign == ALGO_ECC) {
            byte[] sign;
            try {
                sign = device.DEV_IntECCSign(toSign);
            } catch (DeviceException e) {
                throw new SMTException(e.getErrCode(), e.getErrMsg());
            }
            byte[] signLen = Bytes.int2BytesForSmallEnd(sign.length);
            toSend = new byte[toSign.length + 1 + signLen.length + sign.length];
            System.arraycopy(toSign, 0, toSend, 0, toSign.length);
            toSend[toSign.length] = AlgoSign;
            System.arraycopy(signLen, 0, toSend, toSign.length + 1, signLen.length);
            System.arraycopy(sign, 0, toSend, toSign.length + 1 + signLen.length, sign.length);
        } else if (AlgoSign == ALGO_NONE) {
            toSend = new byte[toSign.length + 1];
            System.arraycopy(toSign, 0, toSend, 0, toSign.length);
            toSend[toSign.length] = AlgoSign;
        } else {
            if (AlgoSign == ALGO_RSA_1024) {
                throw new SMTException(SMTApi.ERR_INVALID_PARAMETER, "unsupport sign algorithm:ALGO_RSA_1024");
            } else if (AlgoSign == ALGO_RSA_2048) {
                throw new SMTException(SMTApi.ERR_INVALID_PARAMETER, "unsupport sign algorithm:ALGO_RSA_2048");
            } else {
                throw new SMTException(SMTApi.ERR_INVALID_PARAMETER, "unsupport sign algorithm:" + AlgoSign);
            }
        }

        // The reply must carry command 0x06 and VERSION. After that, it is parsed with the same
        // layout as GETCERT.
        byte[] pack = send(url, port, toSend);

        //解包
        int offset = 0;

        byte rtCommand = pack[offset++];
        if (rtCommand != 0x06) {
            throw new SMTException(SMTApi.ERR_SOCKET, "thr response command code not equal request");
        }

        byte rtVersion = pack[offset++];
        if (rtVersion != VERSION) {
            throw new SMTException(SMTApi.ERR_SOCKET, "thr response version unspported:" + rtVersion);
        }

        byte[] bRespCode = new byte[4];
        System.arraycopy(pack, offset, bRespCode, 0, 4);
        offset += 4;
        int respCode = Bytes.bytes2IntForSmallEnd(bRespCode);
        // Stays null unless respCode is 0. Decoding below happens only after respCode is confirmed
        // to be 0, so it is non-null there.
        byte[] newCert = null;
        //证书处理部分
        if (respCode == 0) {
            //取有效标志
            byte[] bValidFlag = new byte[4];
            System.arraycopy(pack, offset, bValidFlag, 0, 4);
            offset += 4;
            int validFlag = Bytes.bytes2IntForSmallEnd(bValidFlag);
            // Here the server must always return a certificate. Any other flag is treated as a
            // server error.
            if (validFlag != 1) {
                throw new SMTException(SMTApi.ERR_SERVER, "the old cert validFlag must be 1,but server return  not 1 ");
            }
            byte[] bNewCertLen = new byte[4];
            System.arraycopy(pack, offset, bNewCertLen, 0, 4);
            offset += 4;
            int newCertLen = Bytes.bytes2IntForSmallEnd(bNewCertLen);
            // The length is bounded by the bytes left in the packet, so the copy below cannot run
            // past the end. Example: 40 bytes left and a length of 50 gives an error.
            if (newCertLen < 0 || newCertLen > pack.length - offset) {
                throw new SMTException(SMTApi.ERR_SERVER, "the cert length which the server return is invalid:" + newCertLen);
            }
            newCert = new byte[newCertLen];
            System.arraycopy(pack, offset, newCert, 0, newCertLen);
            offset += newCertLen;
        }

        //签名处理部分
        byte rtSignAlgo = pack[offset++];
        //签名算法为SM2
        if (rtSignAlgo == ALGO_ECC) {
            // The signature rules match getUserCert: ECC only, exactly 64 bytes, and the signature
            // must end the packet.
            byte[] bSignLen = new byte[4];
            System.arraycopy(pack, offset, bSignLen, 0, 4);
            offset += 4;
            int signLen = Bytes.bytes2IntForSmallEnd(bSignLen);
            if (signLen != 64) {
                throw new SMTException(SMTApi.ERR_SERVER, "the signature which the server return 's length is not 64,signlen=" + signLen);
            }
            byte[] signature = new byte[signLen];
            System.arraycopy(pack, offset, signature, 0, signLen);
            offset += signLen;

            if (offset != pack.length) {
                throw new SMTException(SMTApi.ERR_SERVER, "has done util the package is not end");
            }

            // Same arithmetic as getUserCert: the signed data is all bytes before the trailing 69
            // bytes (algorithm byte, length and signature).
            byte[] indata = new byte[pack.length - signLen - 4 - 1];
            System.arraycopy(pack, 0, indata, 0, indata.length);
            byte[] pubKey = ServerCertificateStore.getInstance().getPublic();
            boolean verify = false;
            try {
                verify = device.DEV_ExtECCVerify(pubKey, indata, signature);
            } catch (DeviceException e) {
                //打印验签信息
                Debug.printInfo("更新证书验证签名出错，开始打印信息：");
                Debug.printDebug("公钥：", pubKey);
                Debug.printDebug("原文：", indata);
                Debug.printDebug("签名：", signature);

                //抛出异常
                throw new SMTException(e.getErrCode(), "Verify Server Signature Error:" + e.getErrMsg());
            }
            // Error code choice matches getUserCert: ERR_SERVER on a success code,
            // ERR_UNAUTHENTICATE_SERVER otherwise.
            if (!verify) {
                long errCode = SMTApi.ERR_UNAUTHENTICATE_SERVER;
                if(respCode == 0){
                    errCode = SMTApi.ERR_SERVER;
                }

                //打印验签信息
                Debug.printInfo("更新证书验证签名出错，开始打印信息：");
                Debug.printDebug("公钥：", pubKey);
                Debug.printDebug("原文：", indata);
                Debug.printDebug("签名：", signature);

                //抛出异常
                throw new SMTException(errCode, "Verify Server Signature Error");
            }

            if (respCode != 0) {
                throw new SMTException(SMTApi.ERR_SERVER, "get [tel=" + tel + "] user cert,server responseCode:" + respCode);
            }

            // The certificate bytes from the reply are Base64 text, and they are decoded before
            // being returned.
            return Base64.decode(newCert);
        } else if (rtSignAlgo == ALGO_NONE) {
            throw new SMTException(SMTApi.ERR_SERVER, "unsupported sign algorithm:ALGO_NONE");
        } else // 签名算法为国际标准
        {
            if (rtSignAlgo == ALGO_RSA_1024) {
                throw new SMTException(SMTApi.ERR_SERVER, "unsupport sign algorithm:ALGO_RSA_1024");
            } else if (rtSignAlgo == ALGO_RSA_2048) {
                throw new SMTException(SMTApi.ERR_SERVER, "unsupport sign algorithm:ALGO_RSA_2048");
            } else {
                throw new SMTException(SMTApi.ERR_SERVER, "unsupported sign algorithm:" + rtSignAlgo);
            }
        }
    }

    /**
     * Requests a call key for a caller and callee, and returns the device's decryption of the
     * 112-byte ciphertext from the server.
     */
    public byte[] getCallKey(byte version, int callFlag, String callerNum,
                             String calledNum) throws SMTException {
        // Same selection as getUserCert: no signature for version 0x01 with isSign false, ECC
        // otherwise.
        byte AlgoSign = DEFAULT_ALGO;

        if (version == VERSION) {//0x01版本且未要求签名时，不签名
            if (!isSign) {
                AlgoSign = ALGO_NONE;
            }
        }

        //拼接包
        byte[] toSign = null;
        // Body layout: cmd(1) ver(1) callFlag(4) callerLen(4) caller calledLen(4) called. callFlag
        // is sent as is, with no check on its value.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            bos.write(COMM_GETKEY);
            bos.write(version);
            bos.write(Bytes.int2BytesForSmallEnd(callFlag));
            bos.write(Bytes.int2BytesForSmallEnd(callerNum.getBytes().length));
            bos.write(callerNum.getBytes());
            bos.write(Bytes.int2BytesForSmallEnd(calledNum.getBytes().length));
            bos.write(calledNum.getBytes());
        } catch (Exception e) {
            throw new SMTException(SMTApi.ERR_SOCKET, "make package error:" + e.getMessage());
        }
        toSign = bos.toByteArray();

        byte[] toSend = null;
        //签名处理
        if (AlgoSign == ALGO_ECC) {
            //0x02SM2算法签名
            byte[] signature;
            try {
                signature = device.DEV_IntECCSign(toSign);
            } catch (DeviceException e) {
                throw new SMTException(e.getErrCode(), e.getErrMsg());
            }

            //组包
            byte[] sigLen = Bytes.int2BytesForSmallEnd(signature.length);
            toSend = new byte[toSign.length + 1 + sigLen.length + signature.length];
            System.arraycopy(toSign, 0, toSend, 0, toSign.length);
            toSend[toSign.length] = AlgoSign;
            System.arraycopy(sigLen, 0, toSend, toSign.length + 1, sigLen.length);
            System.arraycopy(signature, 0, toSend, toSign.length + 1 + sigLen.length, signature.length);
        } else if (AlgoSign == ALGO_NONE) {
            toSend = new byte[toSign.length + 1];
            System.arraycopy(toSign, 0, toSend, 0, toSign.length);
            toSend[toSign.length] = AlgoSign;
        } else {
            if (AlgoSign == ALGO_RSA_1024) {
                throw new SMTException(SMTApi.ERR_INVALID_PARAMETER, "unsupport sign algorithm:ALGO_RSA_1024");
            } else if (AlgoSign == ALGO_RSA_2048) {
                throw new SMTException(SMTApi.ERR_INVALID_PARAMETER, "unsupport sign algorithm:ALGO_RSA_2048");
            } else {
                throw new SMTException(SMTApi.ERR_INVALID_PARAMETER, "unsupport sign algorithm:" + AlgoSign);
            }
        }

        //发包并取出返回报文
        byte[] pack = send(url, port, toSend);

        //解包
        int offset = 0;
        //解命令码
        byte command = pack[offset++];
        // GETKEY replies must carry command 0x02.
        if (command != 0x02) {
            throw new SMTException(SMTApi.ERR_SOCKET, "thr response command code not equal request");
        }
        //解版本号
        byte rtVersion = pack[offset++];
        {
            if (rtVersion != VERSION) {
                throw new SMTException(SMTApi.ERR_SOCKET, "thr response version unspported:" + rtVersion);
            }
        }

        //解响应码
        byte[] bRespCode = new byte[4];
        // The response code decides whether a ciphertext block comes next.
        System.arraycopy(pack, offset, bRespCode, 0, 4);
        offset += 4;
        int respCode = Bytes.bytes2IntForSmallEnd(bRespCode);

        //解密钥密文部分
        byte[] cipher = null;
        byte[] bCipherLen = null;
        int cipherLen = 0;
        if (respCode == 0) {
            bCipherLen = new byte[4];
            System.arraycopy(pack, offset, bCipherLen, 0, 4);
            offset += 4;
            cipherLen = Bytes.bytes2IntForSmallEnd(bCipherLen);
            // Rejects negative lengths and lengths that run past the packet. The exact size of 112
            // is checked only after the signature is verified.
            if (cipherLen < 0 || cipherLen > pack.length - offset) {
                throw new SMTException(SMTApi.ERR_SERVER, "the cipher length which the server return is invalid:" + cipherLen);
            }
            cipher = new byte[cipherLen];
            System.arraycopy(pack, offset, cipher, 0, cipherLen);
            offset += cipherLen;
        }

        // The algorithm byte comes straight after the ciphertext, or straight after the response
        // code when there is no ciphertext.
        byte rtSignAlgo = pack[offset++];
        //签名算法为SM2
        if (rtSignAlgo == ALGO_ECC) {
            // A successful reply is 1+1+4+4+112 = 122 bytes before the trailer, plus 1+4+64 = 69
            // trailer bytes, for 191 bytes in all.
            byte[] bSignLen = new byte[4];
            System.arraycopy(pack, offset, bSignLen, 0, 4);
            offset += 4;
            int signLen = Bytes.bytes2IntForSmallEnd(bSignLen);
            if (signLen != 64) {
                throw new SMTException(SMTApi.ERR_SERVER, "the signature which the server return 's length is not 64,signlen=" + signLen);
            }
            byte[] signature = new byte[signLen];
            System.arraycopy(pack, offset, signature, 0, signLen);
            offset += signLen;

            if (offset != pack.length) {
                throw new SMTException(SMTApi.ERR_SERVER, "has done util the package is not end");
            }

            // For that 191-byte reply, 191-64-4-1 = 122 bytes are verified.
            byte[] indata = new byte[pack.length - signLen - 4 - 1];
            System.arraycopy(pack, 0, indata, 0, indata.length);
            byte[] pubKey = ServerCertificateStore.getInstance().getPublic();
            boolean verify = false;
            try {
                verify = device.DEV_ExtECCVerify(pubKey, indata, signature);
            } catch (DeviceException e) {
                //打印验签信息
                Debug.printInfo("获取通话密钥验证服务端签名出错，开始打印信息：");
                Debug.printDebug("公钥：", pubKey);
                Debug.printDebug("原文：", indata);
                Debug.printDebug("签名：", signature);

                //抛出异常
                throw new SMTException(e.getErrCode(), "Verify Server Signature Error:" + e.getErrMsg());
            }

            // Same error code choice as the certificate methods.
            if (!verify) {
                long errCode = SMTApi.ERR_UNAUTHENTICATE_SERVER;
                if(respCode == 0){
                    errCode = SMTApi.ERR_SERVER;
                }

                //打印验签信息
                Debug.printInfo("获取通话密钥验证服务端签名出错，开始打印信息：");
                Debug.printDebug("公钥：", pubKey);
                Debug.printDebug("原文：", indata);
                Debug.printDebug("签名：", signature);

                //抛出异常
                throw new SMTException(errCode, "Verify Server Signature Error");
            }

            // Only a verified reply gets here, so a non-zero code is reported as the server's own
            // error.
            if (respCode != 0) {
                throw new SMTException(SMTApi.ERR_SERVER, "get [caller=" + callerNum + ";called=" + calledNum + "] callKey,server responseCode:" + respCode);
            }

            //SM2密文长度为112字节
            if(cipherLen != 112){
                // Checked after verification, so a wrong length is reported as ERR_SERVER and not
                // as a signature failure.
                throw new SMTException(SMTApi.ERR_SERVER, "CallKey length is not 112");
            } else {
                try {
                    // The device decrypts with its internal key, and its result is returned
                    // unchanged. A device failure logs the ciphertext and rethrows with the
                    // device's error code.
                    return device.DEV_IntECCDecrypt(cipher);
                } catch (DeviceException e) {
                    //打印解密SM2密文出错信息
                    Debug.printInfo("获取通话密钥解密SM2密文出错，开始打印信息：");
                    Debug.printDebug("密文：", cipher);

                    //抛出异常
                    throw new SMTException(e.getErrCode(), "Decrypt CallKey Cipher Error:" + e.getErrMsg());
                }
            }
        } else if (rtSignAlgo == ALGO_NONE) {
            throw new SMTException(SMTApi.ERR_SERVER, "unsupported sign algorithm:ALGO_NONE");
        } else // 签名算法为国际标准
        {
            if (rtSignAlgo == ALGO_RSA_1024) {
                throw new SMTException(SMTApi.ERR_SERVER, "unsupport sign algorithm:ALGO_RSA_1024");
            } else if (rtSignAlgo == ALGO_RSA_2048) {
                throw new SMTException(SMTApi.ERR_SERVER, "unsupport sign algorithm:ALGO_RSA_2048");
            } else {
                throw new SMTException(SMTApi.ERR_SERVER, "unsupported sign algorithm:" + rtSignAlgo);
            }
        }
    }

    /**
     * Sends one length-prefixed frame and reads back one reply body, without its length prefix. A
     * new connection is opened for each call and is always closed before returning.
     */
    private byte[] send(String ipAddr, int port, byte[] pack) throws SMTException {
        // Example: a 26-byte packet becomes a 30-byte frame whose first 4 bytes are 26 in
        // little-endian order.
        byte[] len = Bytes.int2BytesForSmallEnd(pack.length);
        byte[] buffer = new byte[len.length + pack.length];
        System.arraycopy(len, 0, buffer, 0, len.length);
        System.arraycopy(pack, 0, buffer, len.length, pack.length);
        OutputStream out = null;
        InputStream in = null;
        Socket socket = null;

        //创建连接
        boolean retryFlag = false;//是否重试连接的标志
        InetAddress addr = null;
        try {
            // The first attempt resolves the host name itself. Any failure here, including DNS, is
            // logged and leads to one retry.
            addr = InetAddress.getByName(ipAddr);
            socket = new Socket();
            SocketAddress remoteAddr = new InetSocketAddress(addr, port);
            // The connect timeout applies to connecting. The read timeout set next applies to
            // every read below, so a silent server fails after 10 seconds.
            socket.connect(remoteAddr, conTime);
            socket.setSoTimeout(soTime);
            in = socket.getInputStream();
            out = socket.getOutputStream();
        } catch (Exception e) {
            Log.e("socket error", "连接密管平台错误" + e.getMessage());
            Log.e("socket error", "尝试再次连接....");
            retryFlag = true;
        }

        //检查重试标志
        if (retryFlag) {
            // There is one retry only, after a 50 ms pause. If it fails, whatever was opened is
            // closed and ERR_SOCKET is thrown.
            try {
                Thread.sleep(50);
                socket = new Socket();
                // This InetSocketAddress is built from the host string, so the name is resolved
                // again for the retry.
                SocketAddress remoteAddr = new InetSocketAddress(ipAddr, port);
                socket.connect(remoteAddr, conTime);
                socket.setSoTimeout(soTime);
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (Exception e) {
                try {
                    //close clsoeable instance
                    if (out != null) {
                        out.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                    if (socket != null)
                        socket.close();
                } catch (IOException e1) {
                }

                throw new SMTException(SMTApi.ERR_SOCKET, "再次连接密管平台错误:" + e.getMessage());
            }
        }

        //发送数据包
        byte[] result = null;
        // SMTExceptions from the write or the read pass through unchanged. Anything else is
        // wrapped as ERR_SOCKET by the outer catch.
        try {
            try{
                out.write(buffer);
                out.flush();
            }catch (IOException e){
                throw new SMTException(SMTApi.ERR_SOCKET, "写入socket错误:" + e.getMessage());
            }

            //读入返回报文
            {
                try {
                    byte[] packLength = new byte[4];
                    // The 4-byte length must arrive in a single read. A short read is treated as
                    // an error, with no further attempt to fill it.
                    int readLen = in.read(packLength, 0, 4);
                    if(readLen != 4){
                        throw new SMTException(SMTApi.ERR_SOCKET, "read response length error:"+readLen);
                    }

                    int pLength = Bytes.bytes2IntForSmallEnd(packLength);
                    // A negative length is rejected. A length of 0 gives an empty result array.
                    if (pLength < 0) {
                        throw new SMTException(SMTApi.ERR_SOCKET, "read response length error:" + pLength);
                    }
                    // The body is read in chunks of at most 4096 bytes and never more than the
                    // bytes still expected, so no bytes beyond this reply are consumed.
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    //报文可能分多次到达，循环读满
                    readLen = 0;
                    while (readLen < pLength) {
                        int n = in.read(chunk, 0, Math.min(chunk.length, pLength - readLen));
                        // End of stream before pLength bytes have arrived leaves the loop early,
                        // and the length check below turns that into an error.
                        if (n < 0) {
                            break;
                        }
                        body.write(chunk, 0, n);
                        readLen += n;
                    }
                    if(readLen != pLength){
                        throw new SMTException(SMTApi.ERR_SOCKET, "read response body error");
                    }
                    result = body.toByteArray();
                }catch (IOException e){
                    throw new SMTException(SMTApi.ERR_SOCKET, "取出socket错误:" + e.getMessage());
                }
            }
        } catch (Exception e) {
            if (e instanceof SMTException)
                throw (SMTException) e;
            throw new SMTException(SMTApi.ERR_SOCKET, e.getMessage());
        } finally {
            //close connection
            try {
                // Runs on both success and failure. Errors while closing are ignored so that they
                // do not hide the outcome of the call.
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                if (socket != null)
                    socket.close();
            } catch (IOException e) {
            }
        }

        // Non-null whenever the method returns normally: an array of exactly the length the server
        // announced.
        return result;
    }
}
