/*
 * Implements DeviceApi by forwarding each call to static Skf methods and turning their status
 * codes into results or a DeviceException. Success is the code 1, not DEV_ERR_SUCCESS, and any
 * other code, including 0, is thrown with its raw value. Every public method is synchronized on
 * the instance, so threads never interleave the cached PIN or the device calls. DEV_Login and
 * DEV_ChangePin return their codes instead of throwing, and the key and certificate calls first
 * repeat the login with the cached PIN.
 */
package com.quatetix.smt.guoxin;

import android.util.Log;

import com.quatetix.smt.api.DeviceApi;
import com.quatetix.smt.exception.DeviceException;
import com.quatetix.util.Bytes;

public class CcoreCard implements DeviceApi{
    static {
        // libskf is stood in for by Skf (stubs/), which the methods below hand on to.
    }
    /**
     * Null until DEV_Login (or a successful DEV_ChangePin) runs. Once set, the key and certificate
     * operations log in again with it before calling the device. The SM4 methods, DEV_GetDeviceNum,
     * DEV_ChangePin and DEV_Logout do not.
     */
    private String pin = null;

    @Override
    public synchronized byte[] DEV_Sm4EncryptECB(byte[] key, byte[] indata) throws DeviceException{
        // The length is taken from the array itself, so a null indata fails with a
        // NullPointerException before Skf is reached.
        CResult ret = sm4EncryptECB(key,indata,indata.length);
        // Only 1 counts as success; on failure ret.result is discarded and the code travels in the
        // exception.
        if(ret.code != 1L)throw new DeviceException(ret.code,"DEV_Sm4EncryptECB failure");
        return ret.result;
    }

    @Override
    public synchronized byte[] DEV_Sm4DecryptECB(byte[] key, byte[] indata) throws DeviceException{
        CResult ret = sm4DecryptECB(key,indata,indata.length);
        if(ret.code != 1L)throw new DeviceException(ret.code,"DEV_Sm4DecryptECB failure");
        return ret.result;
    }

    @Override
    public synchronized byte[] DEV_GenerateSM4Key() throws DeviceException {
        CResult ret = generateSM4Key();
        if(ret.code != 1L)throw new DeviceException(ret.code,"DEV_GenerateSM4Key() failure");
        return ret.result;
    }

    @Override
    public synchronized boolean DEV_ImportEccKeyPair(byte[] pubKey, byte[] prikey) throws DeviceException {
        // The code returned by this re-login is not checked, so the import goes ahead even if the
        // device rejects the PIN.
        if (pin != null) DEV_Login(pin);
        long ret = importEccKeyPair(pubKey,pubKey.length, prikey,prikey.length);
        if(ret != 1L)throw new DeviceException(ret,"DEV_ImportEccKeyPair() failure");
        return true;
    }

    @Override
    public synchronized boolean DEV_ImportCertificate(String cert) throws DeviceException {
        if (pin != null) DEV_Login(pin);
        // getBytes() uses the platform default charset, and the length passed on is the byte
        // count, not the string length.
        byte[] bCert = cert.getBytes();
        long ret = importUserCert(bCert,bCert.length);
        if(ret != 1L)throw new DeviceException(ret,"DEV_ImportCertificate() failure");
        return true;
    }

    @Override
    public synchronized String DEV_ExportCertificate() throws DeviceException {
        if (pin != null) DEV_Login(pin);
        CResult ret = exportCertificate();
        if(ret.code != 1L)throw new DeviceException(ret.code,"DEV_ExportCertificate() failure");
        // Decoded with the platform default charset, matching how DEV_ImportCertificate encodes.
        return new String(ret.result);
    }

    @Override
    public synchronized byte[] DEV_ExtECCEncrypt(byte[] pubKey, byte[] indata) throws DeviceException {
        if (pin != null) DEV_Login(pin);
        CResult ret = extEccEncrypt(pubKey,indata,indata.length);
        if(ret.code != 1L)throw new DeviceException(ret.code,"DEV_ExtECCEncrypt() failure");
        return ret.result;
    }

    @Override
    public synchronized byte[] DEV_IntECCSign(byte[] indata) throws DeviceException {
        if (pin != null) DEV_Login(pin);
        CResult ret = intEccSign(indata,indata.length);
        if(ret.code != 1L)throw new DeviceException(ret.code,"DEV_IntECCSign() failure");
        return ret.result;
    }

    @Override
    public synchronized boolean DEV_ExtECCVerify(byte[] pubKey, byte[] indata, byte[] signature) throws DeviceException {
        if (pin != null) DEV_Login(pin);
        // Any code other than 1, including one for a bad signature, is thrown, so this method
        // either returns true or throws and never returns false.
        long ret = extECCVerify(pubKey,indata,indata.length,signature,signature.length);
        if(ret != 1L)throw new DeviceException(ret,"DEV_ExtECCVerify() failure");
        return true;
    }

    @Override
    public synchronized byte[] DEV_IntECCDecrypt(byte[] cipher) throws DeviceException {
        if (pin != null) DEV_Login(pin);
        CResult ret = intECCDecrypt(cipher,cipher.length);
        if(ret.code != 1L)throw new DeviceException(ret.code,"DEV_IntECCDecrypt() failure");
        return ret.result;
    }

    @Override
    public synchronized int DEV_Login(String pin) throws DeviceException{
        // hex2Bytes turns the hex text into raw bytes, and the PIN is then stored whatever login
        // returns, so a rejected PIN is still reused by later key operations.
        byte[] pinBytes = Bytes.hex2Bytes(pin);
        // keep the pin so key operations can log in again before use
        this.pin = pin;
        // The mask keeps the low 32 bits and the cast keeps them as they are, so 0x20000005L comes
        // back as 536870917, while a code with bit 31 set comes back negative.
        return (int) (login(pinBytes,pinBytes.length) & 0xFFFFFFFFL);
    }

    @Override
    public synchronized int DEV_ChangePin(String oldPin, String newPin) throws DeviceException {
        // Both PINs are hex-decoded as in DEV_Login, and a changed PIN is kept for the re-logins.
        // The result is returned as a code, not thrown.
        byte[] oldBytes = Bytes.hex2Bytes(oldPin), newBytes = Bytes.hex2Bytes(newPin);
        int rv = (int) (changePin(oldBytes,oldBytes.length,newBytes,newBytes.length) & 0xFFFFFFFFL);
        // The PIN is kept only on code 1, so a failed change leaves the old cached PIN in place.
        if (rv == 1) this.pin = newPin;
        return rv;
    }

    @Override
    public synchronized void DEV_Logout() throws DeviceException{
        // Logout does not clear the cached PIN, so later key operations still log in again with
        // it.
        long ret = logout();
        if(ret != 1L)throw new DeviceException(ret,"DEV_Logout() failure");
    }

    @Override
    public synchronized String DEV_GetDeviceNum() throws DeviceException{
        CResult ret = getSerialNum();
        if(ret.code != 1L)throw new DeviceException(ret.code,"DEV_GetDeviceNum() failure");
        // The serial number comes back in msg, not result, so the String-message form of CResult
        // is expected here.
        return ret.msg;
    }

    /**
     * Maps levels 0 to 4 onto Android verbose, debug, info, warn and error under the tag SDCC; any
     * other level logs nothing.
     */
    public synchronized void cLog(String info, int level) {
        switch (level) {
            case 0:
                Log.v("SDCC", info);
                break;
            case 1:
                Log.d("SDCC", info);
                break;
            case 2:
                Log.i("SDCC", info);
                break;
            case 3:
                Log.w("SDCC", info);
                break;
            case 4:
                Log.e("SDCC", info);
                break;
        }
    }

    /**
     * Each private helper forwards its arguments unchanged to the Skf method of the same name, and
     * at every call site the separate length arguments are the full array length.
     */
    private CResult sm4EncryptECB(byte[] key,byte[] indata,int indataLen) throws DeviceException { return Skf.sm4EncryptECB(key, indata, indataLen); }
    private CResult sm4DecryptECB(byte[] key,byte[] indata,int indataLen) throws DeviceException { return Skf.sm4DecryptECB(key, indata, indataLen); }
    private CResult generateSM4Key() throws DeviceException { return Skf.generateSM4Key(); }
    private long importEccKeyPair(byte[] pubKey,int pubLen,byte[] priKey,int priLen) throws DeviceException { return Skf.importEccKeyPair(pubKey, pubLen, priKey, priLen); }
    private long importUserCert(byte[] cert,int certLen) throws DeviceException { return Skf.importUserCert(cert, certLen); }
    private CResult exportCertificate() throws DeviceException { return Skf.exportCertificate(); }
    private CResult extEccEncrypt(byte[] pubKey,byte[] indata,int indataLen) throws DeviceException { return Skf.extEccEncrypt(pubKey, indata, indataLen); }
    private CResult intEccSign(byte[] indata,int indataLen) throws DeviceException { return Skf.intEccSign(indata, indataLen); }
    private long extECCVerify(byte[] pubKey,byte[] indata,int indataLen,byte[] signature,int sigLen) throws DeviceException { return Skf.extECCVerify(pubKey, indata, indataLen, signature, sigLen); }
    private CResult intECCDecrypt(byte[] cipher,int  cipherlen) throws DeviceException { return Skf.intECCDecrypt(cipher, cipherlen); }
    private long login(byte[] pin,int pinlen) throws DeviceException { return Skf.login(pin, pinlen); }
    private long changePin(byte[] oldKey,int oldKeyLen,byte[] newKey,int newKeyLen) throws DeviceException { return Skf.changePin(oldKey, oldKeyLen, newKey, newKeyLen); }
    private long logout() throws DeviceException { return Skf.logout(); }
    private CResult getSerialNum() throws DeviceException { return Skf.getSerialNum(); }
}
