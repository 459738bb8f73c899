/*
 * Declares the Java side of the native library ce2and, loaded once when the class initializes. A
 * caller opens the card with JNI_OpenCard and passes the returned long as hCard to every later
 * native call, such as login, key work, signing, certificates, hashing and symmetric ciphering.
 * The caller ends with JNI_CloseCard. The methods ending in Soft take no handle and delegate to
 * static methods of Ce2and. All members are package-private, so only classes in this package can
 * call them.
 */
package com.quatetix.smt.sdkey;

import com.quatetix.smt.sdkey.exception.SDKeyException;

import java.util.Vector;

public class SWJAPI {

	
	
	static {
	  
		// A failed load is only printed, so class initialization still succeeds and the error
		// surfaces later as UnsatisfiedLinkError on the first native call.
		try {
			System.loadLibrary("ce2and");
		} catch (UnsatisfiedLinkError e) {
			System.out.println("-------------an error occured-------------");
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Returns the card handle that every other native method takes as its first argument hCard.
	 */
	native long JNI_OpenCard() throws SDKeyException;

    native boolean     JNI_CloseCard(long hCard)throws SDKeyException; 
    
    /**
     * Login on the opened card; type and the returned int pass to and from native code unchanged.
     */
    native  int   JNI_Login(long hCard, int type, byte[] pbPasswd)	throws SDKeyException;
   
    
    native  long   JNI_ChangeUserPinJNI(long hCard, byte[] pbOldPasswd, byte[] pbNewPasswd) throws SDKeyException;
   
    native String JNI_GetBJCAKeyParam(long hCard, int typeOfInfo)   throws SDKeyException;
   
    
    native Vector JNI_GetList(long hCard, int nRequestType) throws SDKeyException ;
    
    native byte[]  JNI_GetRandom(long hCard, int dataLength)   throws SDKeyException;
    
   
    
    /**
     * RSA calls address a key by container name plus key size or index, so generation, export and
     * encryption on one key must pass the same container name.
     */
    native  boolean   JNI_DelRSAKey(long hCard, byte[] pbContainerName, int nKeyBits)throws SDKeyException;
    native  boolean   JNI_GenRSAKey(long hCard, byte[] pbContainerName, int nContainerIndex, int nKeyBits)throws SDKeyException;
    native  byte[]    JNI_ExportPubRSA(long hCard, byte[] pbContainerName, int nContainerIndex)throws SDKeyException;    
    native  byte[]    JNI_PriKeyDec(long hCard, byte[] pbContainerName, int nContainerIndex, byte[] pbRawData)throws SDKeyException;
    native  byte[]   JNI_PubKeyEnc(long hCard, byte[] pbContainerName, int nContainerIndex, byte[] pbRawData)throws SDKeyException;    
   
    
    /**
     * ECC key pairs also live in named containers; import takes the public and private key bytes,
     * and generation takes a key length.
     */
    native  int JNI_ImportECCKeyPair(long hCard, byte[] pbContainerName, int nContainerIndex, byte[] pbSigPub, byte[] pbSigExpPri) throws SDKeyException;   
    native  int   JNI_GenEccKeyPair(long hCard, byte[] pbContainerName, int nContainerIndex, int nKeyLen)throws SDKeyException;

    native  byte[]   JNI_GetEccPublicKey(long hCard, byte[] pbContainerName, int nKeyIndex)   throws SDKeyException;
    
    native  byte[]    JNI_EccSign(long hCard, byte[] pbContainerName, int nKeyIndex, byte[] pbDigest)throws SDKeyException;
    native  int    JNI_EccVerify(long hCard, byte[] pbContainerName, int nKeyIndex, byte[] pbDigest, byte[] pbSignature)throws SDKeyException;
    /**
     * These use the key held in pbContainerName on the card, while the Ext calls below take key
     * bytes directly.
     */
    native  byte[]    JNI_EccEncrypt(long hCard,byte[] pbRawData, int nKeyBits, byte[] pbContainerName) throws SDKeyException;
    
    /**
     * Software counterpart to the card call: the public key comes as bytes and Ce2and.sm2Encrypt
     * does the work, so no handle is needed.
     */
    byte[]    JNI_EccEncryptSoft(byte[] pubKey, byte[] pbRawData) throws SDKeyException { return Ce2and.sm2Encrypt(pubKey, pbRawData); }
    native  byte[]    JNI_EccDecrypt(long hCard,byte[] pbCipher, int nKeyBits, byte[] pbContainerName) throws SDKeyException;
    byte[]    JNI_EccDecryptSoft(byte[] priKey, byte[] pbCipher) throws SDKeyException { return Ce2and.sm2Decrypt(priKey, pbCipher); }
    
    native  byte[]    JNI_SignedData_Sign(long hCard,byte[] pbKeyContainer, int pbcbDataLen, int nKeyBits, byte[] pbData)   throws SDKeyException;
    
    native  byte[]    JNI_ExtEccSign(long hCard,byte[] pbPrivateKey, byte[] pbData) throws SDKeyException;
    
    native  boolean   JNI_SignedData_Verify(long hCard,byte[] pbKeyContainer, int pbcbDataLen, int nKeyBits, byte[] pbSign, byte[] pbData)   throws SDKeyException;
    
    native  int    JNI_ExtEccVerify(long hCard,byte[] pbPubKey, byte[] pbDigest, byte[] pbSignature) throws SDKeyException;
    
    native  byte[]    JNI_ExtEccEncrypt(long hCard,byte[] pbPublicKey, byte[] pbRawData)    throws SDKeyException;
    
    native  byte[]    JNI_ExtEccDecrypt(long hCard,byte[] pbPrivateKey, byte[] pbCipher) throws SDKeyException;
    
    native  boolean   JNI_ImportCertificate(long hCard,byte[] pbContainerName, int nSection, byte[] pbCert)  throws SDKeyException;

    native  byte[]   JNI_ExportCertificate(long hCard,byte[] pbContainerName, int nSection)  throws SDKeyException;
    
    /**
     * Streaming symmetric cipher in three steps: Init once with algorithm, mode, key length,
     * padding and IV, then Update for each chunk, then Final. Update and Final identify the
     * operation by an int context.
     */
    native  long    JNI_SymEncryptInit(long hCard, int algID, int algMode, int keyLen, byte[] pbPadding, byte[] pbIV)  throws SDKeyException;
    native  byte[]    JNI_SymEncryptUpdate(long hCard,int nContext, byte[] pbPlain, int cbPlainLen) throws SDKeyException;
    native  byte[]    JNI_SymEncryptFinal(long hCard,int nContext) throws SDKeyException;
    native  long    JNI_SymDecryptInit(long hCard, int algID, int algMode, int keyLen, byte[] pbPadding, byte[] pbIV)   throws SDKeyException;
    native  byte[]    JNI_SymDecryptUpdate(long hCard,int nContext, byte[] pbCipher, int nCipherLen) throws SDKeyException;
    native  byte[]    JNI_SymDecryptFinal(long hCard,int nContext) throws SDKeyException;   
    native  byte[]    JNI_SymEncrypt(long hCard,int nAlgID, int nKeyBits, byte[] pbPadding, byte[] pbIV, byte[] pbData)  throws SDKeyException;
    native  byte[]    JNI_SymDecrypt(long hCard,int nAlgID, int nKeyBits, byte[] pbPadding, byte[] pbIV, byte[] pbData)  throws SDKeyException;
    
    
    /**
     * Hashing follows Init, Update, Final; this form also takes an ID and public key, and JNI_Hash
     * does everything in one call.
     */
    native  int    JNI_HashInit_ID(long hCard, int nAlgID, byte[] pbID, byte[] pbPublicKey)  throws SDKeyException;
    
    native  int   JNI_HashInit(long hCard, int nAlgID) throws SDKeyException;
    native  int   JNI_HashUpdate(long hCard, int lPacketLength, byte[] pbData)   throws SDKeyException;
    native  byte[]   JNI_HashFinal(long hCard, int nAlgID) throws SDKeyException;
    native  byte[]    JNI_Hash(long hCard, int nAlgID, byte[] pbData) throws SDKeyException;
    
    
    /**
     * Software hash through Ce2and.sm3, taking the same ID and public key inputs as
     * JNI_HashInit_ID.
     */
    byte[]    JNI_SM3HashSoft(byte[] pbID, byte[] pbPubKey, byte[] pbData)  throws SDKeyException { return Ce2and.sm3(pbID, pbPubKey, pbData); }
    
    /**
     * Both directions call Ce2and.sm4, with true for encryption and false for decryption, passing
     * mode and key through.
     */
    byte[]    JNI_SM4EncryptSoft(int mode, byte[] pbKey, byte[] pbIV, byte[] pbData) throws SDKeyException { return Ce2and.sm4(true, mode, pbKey, pbData); }
    byte[]    JNI_SM4DecryptSoft(int mode, byte[] pbKey, byte[] pbIV, byte[] pbData) throws SDKeyException { return Ce2and.sm4(false, mode, pbKey, pbData); }

    /**
     * Signing and verification use key bytes and are delegated to Ce2and; verify returns its int
     * unchanged.
     */
    byte[]    JNI_EccSignSoft(byte[] pbPrivateKey, byte[] pbDigest) throws SDKeyException { return Ce2and.sm2Sign(pbPrivateKey, pbDigest); }

    int 	JNI_EccVerifySoft(byte[] pbPublicKey, byte[] pbDigest, byte[] pbSignature) throws SDKeyException { return Ce2and.sm2Verify(pbPublicKey, pbDigest, pbSignature); }
    
    
    /**
     * Imports a PKCS#12 blob of p12len bytes into the named key container, with password pwd.
     */
    native  boolean    JNI_ImportP12(long hCard, byte[] pbP12, int p12len, byte[] pbKeyContainerName, byte[] pwd) throws SDKeyException;

}
