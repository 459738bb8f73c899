package com.quatetix.smt.api;

import com.quatetix.smt.exception.DeviceException;

/**
 * Contract for the card device. Every operation reports failure through DeviceException. The
 * constants below are shared result codes and two-byte card status words.
 */
public interface DeviceApi {

    /**
     * Vendor error codes use the 0x2000xxxx range.
     */
    final long 	DEV_ERR_SUCCESS							= 0;			 			/* 操作成功 */

    final long    DEV_ERR_FAILED						= 0x20000001L;    /* 操作返回失败（未细化的错误时使用） */
    final long    DEV_ERR_KEY_REMOVED					= 0x20000002L;    /* 设备已被物理移除 */
    final long    DEV_ERR_KEY_INVALID					= 0x20000003L;    /* 设备无响应或不是对应厂商的设备 */
    final long    DEV_ERR_INVALID_PARAMETER				= 0x20000004L;    /* 参数错误，入参为空或非法入参 */
    final long    DEV_ERR_VERIFIEDPIN_FAILED			= 0x20000005L;    /* 用户PIN校验错误 */
    final long    DEV_ERR_USER_NOT_LOG_IN				= 0x20000006L;    /* 用户未登录，请先登录. */

    final long    DEV_ERR_BUFFER_TOO_SMALL				= 0x20000007L;    /* 缓冲区不足，入参空间不够存储返回值 */
    final long    DEV_ERR_CONTAINER_TOOMORE		        = 0x20000008L;    /* 容器数量过多 */
    final long    DEV_ERR_GETEKEYPARAM					= 0x20000009L;    /* 暂不支持 */

    /**
     * These 0x2000006x codes sit out of numeric order. Only the value identifies an error, so
     * check a new code against the whole list for collisions.
     */
    final long    DEV_ERR__PADDING					    = 0x20000061L;    /* PADDING错误 */
    final long    DEV_ERR__MALLOC					        = 0x20000062L;    /* Malloc错误 */
    final long    DEV_ERR_NFC_TAG_NOT_SUPPORT					= 0x20000063L;    /* 不支持的Tag */

    final long    DEV_ERR_PINLOCKED						= 0x20000010L;    /* PIN码锁死 */
    final long    DEV_ERR_CREATEFILE					= 0x20000011L;    /* 创建文件失败 */
    final long    DEV_ERR_EXISTFILE						= 0x20000012L;    /* 文件已经存在 */
    final long    DEV_ERR_OPENFILE						= 0x20000013L;    /* 打开文件失败 */
    final long    DEV_ERR_READFILE						= 0x20000014L;    /* 读取文件失败 */
    final long    DEV_ERR_WRITEFILE						= 0x20000015L;    /* 写文件失败 */
    final long    DEV_ERR_NOFILE						= 0x20000016L;    /* 文件不存在 */
    final long    DEV_ERR_PARAMETER_NOT_SUPPORT			= 0x20000020L;    /* 不支持的参数 */
    final long    DEV_ERR_FUNCTION_NOT_SUPPORT			= 0x20000021L;   /* 不支持的函数 */
    final long    DEV_ERR_UNKNOW						= 0x20000022L;     /* 未定义错误 */
    final long    DEV_ERR_NOTEXSIT_CONTAINER			= 0x20000050L;    /* 容器不存在 */

    final short   SW_UNKNOWN                        = (short) 0x6F00;

    /**
     * Values at or above 0x8000 become negative after the (short) cast, e.g. 0x9000 is -28672.
     * Compare as short, or mask with 0xFFFF before treating them as unsigned.
     */
    final short   SW_NO_ERROR                       = (short) 0x9000; //success
    final short   SW_SECURITY_STATUS_NOT_SATISFIED = (short) 0x6982;
    final short   SW_FILE_INVALID                   = (short) 0x6983;
    final short   SW_DATA_INVALID                   = (short) 0x6984;
    final short   SW_CONDITIONS_NOT_SATISFIED       = (short) 0x6985;
    final short   SW_COMMAND_NOT_ALLOWED            = (short) 0x6986;
    final short   SW_FUNC_NOT_SUPPORTED             = (short) 0x6A81;
    final short   SW_FILE_NOT_FOUND                 = (short) 0x6A82;
    final short   SW_RECORD_NOT_FOUND               = (short) 0x6A83;
    final short   SW_FILE_FULL                      = (short) 0x6A84;
    final short   SW_INCORRECT_P1P2                 = (short) 0x6A86;
    final short   SW_WRONG_LENGTH                   = (short) 0x6700;
    final short   SW_WRONG_DATA                     = (short) 0x6A80;
    final short   SW_WRONG_P1P2                     = (short) 0x6B00;
    final short   SW_INS_NOT_SUPPORTED              = (short) 0x6D00;
    final short   SW_CLA_NOT_SUPPORTED              = (short) 0x6E00;
    /**
     * In 0x61xx and 0x6Cxx the low byte carries a length. These constants hold only the high byte
     * with 00, so match on the first byte alone.
     */
    final short   SW_BYTES_REMAINING_00             = (short) 0x6100;
    final short   SW_CORRECT_LENGTH_00              = (short) 0x6C00;

    final short   SW_APPLET_SELECT_FAILED           = (short) 0x6999;

    /**
     * Success word in the 0x91xx family, distinct from SW_NO_ERROR. A check against 0x9000 alone
     * will not accept it.
     */
    final short SW_DESFIRE_NO_ERROR=(short)0x9100;


    /**
     * 获取设备ID
     *
     * @return	设备序列号
     */
    String DEV_GetDeviceNum() throws DeviceException;

    /**
     * 登录设备,pin为16进制字符串表示
     *
     * @param	pin		登录密码
     * @return	设备返回的结果码
     */
    int	DEV_Login(String pin) throws DeviceException;

    /**
     * 注销登录
     */
    void DEV_Logout() throws DeviceException;

    /**
     * SM4加密 ECB模式
     *
     * @param		pbKey		 SM4密钥
     * @param		indata		 待加密数据
     * @return      密文数据
     */
    byte[] DEV_Sm4EncryptECB(byte[] pbKey, byte[] indata) throws DeviceException;

    /**
     * SM4解密算法
     *
     * @param		pbKey		 SM4密钥
     * @param		cipher		 密文数据
     * @return		明文数据
     */
    byte[] DEV_Sm4DecryptECB(byte[] pbKey, byte[] cipher) throws DeviceException;

    /**
     * 生成SM4密钥(128bit)
     *
     * @return      SM4密钥
     */
     byte[] DEV_GenerateSM4Key() throws DeviceException;

    /**
     * 导入ECC密钥对(不区分签名密钥对)
     *
     * @param	pubKey			导入的公钥(数据格式为PUBLICKEYBLOB)
     * @param   prikey			导入的私钥(数据格式为PRIVATEKEYBLOB 必须为保护密钥加密后的数据)
     * @return  true:成功
     */
    boolean	DEV_ImportEccKeyPair(byte[] pubKey, byte[] prikey) throws DeviceException;

    /**
     * 导入PEM格式的证书到加密卡
     *
     * @param	cert			证书数据
     * @return  true:成功
     */
    boolean	DEV_ImportCertificate(String cert) throws DeviceException;

    /**
     * 从加密卡  导出PEM格式证书
     *
     * @return  证书
     */
    String DEV_ExportCertificate() throws DeviceException;

    /**
     * 外部公钥加密
     *
     * @param	pubKey			导入的公钥(数据格式为PUBLICKEYBLOB)
     * @param	inData			待加密数据
     * @return	加密后数据
     */
    byte[] DEV_ExtECCEncrypt(byte[] pubKey, byte[] inData) throws DeviceException;

    /**
     * 内部(容器)签名
     *
     * @param	inData			待签名的数据
     * @return	签名值
     */
    byte[] DEV_IntECCSign(byte[] inData) throws DeviceException;

    /**
     * 外部公钥验签
     *
     * @param	pubKey			导入的公钥(数据格式为PUBLICKEYBLOB)
     * @param	inData			待签名的数据
     * @param	sign			签名值
     * @return	 true:验签成功
     */
    boolean	DEV_ExtECCVerify(byte[] pubKey, byte[] inData, byte[] sign) throws DeviceException;

    /**
     * 内部(容器)私钥解密
     *
     * @param	cipher			加密数据
     * @return	解密后明文
     */
    byte[] DEV_IntECCDecrypt(byte[] cipher) throws DeviceException;

    /**
     *  修改PIN码
     *
     * @param oldPin 	老的PIN码
     * @param newPin	新的PIN码
     * @return 设备返回的结果码
     * @throws DeviceException
     */
    int DEV_ChangePin(String oldPin, String newPin)  throws DeviceException;
}
