/*
 * Parses Base64-encoded DER X.509 certificates with the ASN.1 classes and extracts single fields:
 * serial number, subject common names with expiry, raw public key, and the signature split into r
 * and s. Each method repeats the same steps: reject null or empty input, decode Base64, read one
 * top-level SEQUENCE and require exactly three parts. IOException from parsing becomes
 * SMTException with ERR_CERT_INVALID. A top-level object that is not a DERSequence fails the cast
 * with a runtime exception instead.
 */
package com.quatetix.smt.util;

import android.annotation.SuppressLint;

import com.quatetix.asn1.ASN1InputStream;
import com.quatetix.asn1.ASN1Sequence;
import com.quatetix.asn1.DERBitString;
import com.quatetix.asn1.DERInteger;
import com.quatetix.asn1.DERSequence;
import com.quatetix.asn1.x509.TBSCertificateStructure;
import com.quatetix.asn1.x509.X509Name;
import com.quatetix.smt.api.SMTApi;
import com.quatetix.smt.exception.SMTException;
import com.quatetix.util.BigIntegerUitl;
import com.quatetix.util.encoders.Base64;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Vector;

/**
 * 证书解析工具类，负责解析证书，并获取证书信息
 */
public class CertUtil {

    /**
     * 从证书，解析出证书序列号
     * @param base64Cert base64编码的证书
     * @return 证书序列号
     * @throws SMTException 异常信息
     */
    public static String getSerialNum(String base64Cert) throws SMTException {

        if (base64Cert == null || base64Cert.length() == 0) {
            throw new SMTException(SMTApi.ERR_INVALID_PARAMETER, "base64Cert can not be null");
        }

        byte[] bCert = Base64.decode(base64Cert);

        try {
            ASN1InputStream in = new ASN1InputStream(bCert);
            DERSequence sequence = (DERSequence) in.readObject();
            in.close();
            // An X.509 certificate is SEQUENCE { tbsCertificate, signatureAlgorithm,
            // signatureValue }, so any other count is rejected before an element is indexed.
            if (sequence.size() != 3) {
                throw new SMTException(SMTApi.ERR_CERT_INVALID, "sequence wrong size for a certificate");
            }

            TBSCertificateStructure tbsCert = TBSCertificateStructure.getInstance(sequence.getObjectAt(0));
            // The serial comes back in decimal, the same form
            // ServerCertificateStore.getSerialNumber produces.
            return tbsCert.getSerialNumber().getValue().toString();

        } catch (IOException e) {
            System.out.println(e.getMessage());
            throw new SMTException(SMTApi.ERR_CERT_INVALID, "get serial number error:" + e.getMessage());
        }

    }

    /**
     * 获取证书使用者信息
     * @param base64Cert base64编码的证书
     * @return 证书使用信息
     * @throws SMTException 异常信息
     */
    @SuppressLint("SimpleDateFormat")
    public static String getSubjectInfo(String base64Cert) throws SMTException {

        if (base64Cert == null || base64Cert.length() == 0) {
            throw new SMTException(SMTApi.ERR_INVALID_PARAMETER, "base64Cert can not be null");
        }

        byte[] bCert = Base64.decode(base64Cert);

        try {
            ASN1InputStream in = new ASN1InputStream(bCert);
            DERSequence sequence = (DERSequence) in.readObject();
            in.close();
            if (sequence.size() != 3) {
                throw new SMTException(SMTApi.ERR_CERT_INVALID, "sequence wrong size for a certificate");
            }

            
            TBSCertificateStructure tbsCert = TBSCertificateStructure.getInstance(sequence.getObjectAt(0));

            // Each CN value is prepended with no separator, so several CNs end up joined in
            // reverse order before the initial ';'. For CNs "a" then "b" this gives "ba;", and the
            // date step then appends ';' and the date, giving "ba;;" followed by the formatted end
            // date.
            String subjectinfo = ";";
            
            Vector<String> cns = tbsCert.getSubject().getValues(X509Name.CN);
            Enumeration<String> enu = cns.elements();
                          
            while(enu.hasMoreElements()){
                subjectinfo = enu.nextElement() + subjectinfo ;
            }
            
            try{
                // No time zone is set, so the end date is formatted in the device's default zone.
                // A missing or unreadable end date is reported as ERR_CERT_INVALID.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String strDate = format.format(tbsCert.getEndDate().getDate());
                subjectinfo = subjectinfo + ";" + strDate;
            }catch(Exception e){
                System.out.println(e.getMessage());
                throw new SMTException(SMTApi.ERR_CERT_INVALID, "get end date error:"+ e.getMessage());
            }
            
            return subjectinfo;

        } catch (IOException e) {
            System.out.println(e.getMessage());
            throw new SMTException(SMTApi.ERR_CERT_INVALID, "get subjectinfo error:" + e.getMessage());
        }

    }

    /**
     * 获取证书公钥
     * @param base64Cert base64编码的证书
     * @return byte类型证书公钥
     * @throws SMTException  异常信息
     */
    public static byte[] getPublicKey(String base64Cert) throws SMTException {

        if (base64Cert == null || base64Cert.length() == 0) {
            throw new SMTException(SMTApi.ERR_INVALID_PARAMETER, "base64Cert can not be null");
        }

        byte[] bCert = Base64.decode(base64Cert);
        byte[] publicKey = new byte[64];

        try {
            ASN1InputStream in = new ASN1InputStream(bCert);
            DERSequence sequence = (DERSequence) in.readObject();
            in.close();
            if (sequence.size() != 3) {
                throw new SMTException(SMTApi.ERR_CERT_INVALID, "sequence wrong size for a certificate");
            }

            TBSCertificateStructure tbsCert = TBSCertificateStructure.getInstance(sequence.getObjectAt(0));

            // Skips the first byte of the public key bit string and copies the next 64. For an
            // uncompressed 256-bit curve point, that first byte is the format prefix and the 64
            // bytes are X then Y. A key shorter than 65 bytes makes arraycopy throw an unchecked
            // exception.
            System.arraycopy(tbsCert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes(), 1, publicKey, 0, 64);

            return publicKey;

        } catch (IOException e) {
            System.out.println(e.getMessage());
            throw new SMTException(SMTApi.ERR_CERT_INVALID, "get public error:" + e.getMessage());
        }

    }

    
    /**
     * 获取证书的签名信息
     * @param base64Cert  Base64格式证书        
     * @return byte类型的签名信息 
     * @throws SMTException  异常信息
     */
    public static byte[] getSignValue(String base64Cert) throws SMTException {
 
        if (base64Cert == null || base64Cert.length() == 0) {
            throw new SMTException(SMTApi.ERR_INVALID_PARAMETER, "base64Cert can not be null");
        }

        byte[] bCert = Base64.decode(base64Cert);

        byte[] signValue = new byte[64];

        try {
            ASN1InputStream in = new ASN1InputStream(bCert);
            DERSequence sequence = (DERSequence) in.readObject();
            in.close();
            if (sequence.size() != 3) {
                throw new SMTException(SMTApi.ERR_CERT_INVALID, "sequence wrong size for a certificate");
            }

            // Element 2 is the signature BIT STRING. Its content is itself DER, parsed here as a
            // SEQUENCE that must hold two INTEGERs, r and s.
            ASN1Sequence asn1Sig = ASN1Sequence.getInstance(new ASN1InputStream(DERBitString.getInstance(sequence.getObjectAt(2)).getBytes()).readObject());
            if (asn1Sig.size() != 2) {
                throw new SMTException(SMTApi.ERR_CERT_INVALID, "sequence wrong size for a signature");
            }
            DERInteger dR = DERInteger.getInstance(asn1Sig.getObjectAt(0));
            DERInteger dS = DERInteger.getInstance(asn1Sig.getObjectAt(1));
            // Output is r in bytes 0 to 31 and s in bytes 32 to 63, which is the same 64-byte
            // layout getPublicKey uses for X and Y.
            System.arraycopy(BigIntegerUitl.asUnsigned32ByteArray(dR.getValue()), 0, signValue, 0, 32);
            System.arraycopy(BigIntegerUitl.asUnsigned32ByteArray(dS.getValue()), 0, signValue, 32, 32);
            return signValue;
        } catch (IOException e) {
            System.out.println(e.getMessage());
            throw new SMTException(SMTApi.ERR_CERT_INVALID, "get signature error:" + e.getMessage());
        }

    }

}
