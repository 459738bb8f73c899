/*
 * Loads the server's X.509 certificate from the app asset server.cer once and serves its serial
 * number and public key. getInstance(Context) builds the single instance and must run before
 * getInstance() with no arguments, which fails otherwise. getPublic returns the key as 64 raw
 * bytes, X then Y. It rebuilds the instance from the asset when either coordinate reads as zero.
 */
package com.quatetix.smt.store;

import android.content.Context;

import com.quatetix.jce.provider.JCESM2PublicKey;
import com.quatetix.jce.provider.JDKX509CertificateFactory;
import com.quatetix.smt.api.SMTApi;
import com.quatetix.smt.exception.SMTException;
import com.quatetix.util.BigIntegerUitl;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.X509Certificate;

/**
 * 存储服务器证书信息
 */
public class ServerCertificateStore {

    private final String ServerCertName = "server.cer";  // 服务器证书名称

    private static ServerCertificateStore instance = null;
    private X509Certificate cert = null;
    private static final BigInteger ZERO = BigInteger.valueOf(0);
    /**
     * Kept so that getPublic can parse the asset again.
     */
    private Context context=null;

    /**
     * 构造方法
     * @param context Activity Context内容
     * @throws SMTException 	异常信息
     */
    private ServerCertificateStore(Context context) throws SMTException{
        try {
            this.context=context;	
            // Any failure, such as a missing asset, a parse error or a result that is not an
            // X509Certificate, is wrapped as ERR_GET_SERVER_CERT.
            InputStream is = context.getAssets().open(ServerCertName);
            JDKX509CertificateFactory certFact = new JDKX509CertificateFactory();
            cert = (X509Certificate)certFact.engineGenerateCertificate(is);
        } catch (Exception e) {
            throw new SMTException(SMTApi.ERR_GET_SERVER_CERT, "Get Server Certificate Error:" + e.getMessage());
        }
    }
    
    /**
     * 获取此类的单例
     * @param context  Activity Context内容
     * @return 返回此类的对象实例
     * @throws SMTException  异常信息
     */
    public static ServerCertificateStore getInstance(Context context) throws SMTException{
        // Unlike the contacts store, this checks the context on every call, even when an instance
        // already exists.
        if (context == null){
            throw new SMTException(SMTApi.ERR_GET_SERVER_CERT, "ServerCertificateStore context can not be null");
        }
        if(instance == null){
            synchronized (ServerCertificateStore.class) {
                if (instance == null) {
                    instance = new ServerCertificateStore(context);
                }
            }
        }
        return instance;
    }
    
    /**
     * 获取此类的单例
     * @return  返回此类的单例
     * @throws SMTException  异常信息
     */
    public static ServerCertificateStore getInstance() throws SMTException{
        if (instance == null){
            throw new SMTException(SMTApi.ERR_GET_SERVER_CERT, "ServerCertificateStore has not be initialized");
        }
        return instance;
    }

    /**
     * 获取证书序列号
     * @return  返回序列号
     */
    public String getSerialNumber(){
        // Decimal string form of the serial, from BigInteger.toString().
        return cert.getSerialNumber().toString();
    }
    
    /**
     * 获取服务器证书公钥
     * @return byte类型的证书公钥
     * @throws SMTException  异常信息
     */
    public byte[] getPublic() throws SMTException{
        JCESM2PublicKey publicKey = (JCESM2PublicKey) cert.getPublicKey();

        // A zero X or Y coordinate triggers a reload. The static instance is replaced by a fresh
        // one parsed from the asset, and that instance's key is used. The cert field of this
        // object is not changed.
        if (publicKey.getW().getAffineX().equals(ZERO) || publicKey.getW().getAffineY().equals(ZERO)) {
            instance = null;
            System.gc();
            instance = new ServerCertificateStore(context);
            publicKey = (JCESM2PublicKey) instance.cert.getPublicKey();
        }


        // Layout is X in bytes 0 to 31 and Y in bytes 32 to 63, each written as 32 bytes from
        // BigIntegerUitl.asUnsigned32ByteArray.
        byte[] pubKey = new byte[64];
        System.arraycopy(BigIntegerUitl.asUnsigned32ByteArray(publicKey.getW().getAffineX()), 0, pubKey, 0, 32);
        System.arraycopy(BigIntegerUitl.asUnsigned32ByteArray(publicKey.getW().getAffineY()), 0, pubKey, 32, 32);
        return pubKey;
    }
}
