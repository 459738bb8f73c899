/*
 * Caches up to 100 contact certificates keyed by phone number, each paired with the serial number
 * parsed by CertUtil.getSerialNum. getInstance(Context) creates the single instance, which loads
 * the whole map from a file in the app's files directory by Java serialization. getInstance() with
 * no arguments only returns that instance afterwards. Each storeCertificate call updates the map
 * in memory and then rewrites the entire file from it.
 */
package com.quatetix.smt.store;

import android.content.Context;

import com.quatetix.smt.exception.SMTException;
import com.quatetix.smt.util.CertUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * 存贮客户端从SMS或其它接口接收到的客户端证书，缓存100个客户端证书
 */
public class ContactsCertificateStore {

    private static ContactsCertificateStore instance = null;

    /**
     * Phone number to certificate and serial; readObject replaces it wholesale, so it is non-null
     * only after the constructor finishes.
     */
    private HashMap<String, CertAndSerial> table = null;
    private final int MAXCOUNT = 100;
    private final String CERTFILENAME = "ContactorCertificates";
    private Context context = null;

    /**
     * 私有构造方法，只允许代码通过调用getInstance()方法获取类的实例
     * @param context Android 应用程序的Context对象
     */
    private ContactsCertificateStore(Context context) {
        this.context = context;
        // Exception is caught, so ClassNotFoundException and a failed cast of the stored object
        // also lead to the empty table, not only IOException.
        try {
            readObject();
        } catch (Exception e) {
            // 缓存文件不存在或无法读取时使用空表
            table = new HashMap<String, CertAndSerial>();
        } 
    }
    
    /**
     * 获取实例的方法
     * @param context Android 应用程序的Context对象
     * @return 返回联系人证书缓存对象实例
     * @throws SMTException 异常信息
     */
    public static ContactsCertificateStore getInstance(
            Context context) throws SMTException {
        // A null context is rejected only while no instance exists; once the store is created, the
        // context argument is ignored and the existing instance is returned.
        if (context == null && instance == null){
            throw new SMTException(13, "ContactsCertificateStore context can not be null.");
        }
            
        if (instance == null) {
            synchronized (ContactsCertificateStore.class) {
                if (instance == null) {
                    instance = new ContactsCertificateStore(context);
                }
            }
        }
        return instance;
    }
    
    /**
     * 获取实例的方法
     * @return 返回联系人证书缓存对象实例
     * @throws SMTException 异常信息
     */
    public static ContactsCertificateStore getInstance()
            throws SMTException {
        if (instance == null) {
            throw new SMTException(13, "ContactsCertificateStore has not be intialized.");
        }
        return instance;
    }
    
    /**
     * 获取联系人证书
     * @param phoneNum 联系人手机号码
     * @return 返回联系人证书
     */
    public String getCertificate(String phoneNum) {
        // Returns null for a number that was never stored or has since been evicted.
        return table.containsKey(phoneNum)?table.get(phoneNum).getCert():null;
    }

    /**
     * 获取联系人证书序列号
     * @param phoneNum 联系人手机号码
     * @return 返回联系人证书序列号
     */
    public String getSerialNum(String phoneNum) {
        // Also null for a stored number whose certificate failed to parse in storeCertificate,
        // because the serial is kept as null there.
        return table.containsKey(phoneNum)?table.get(phoneNum).getSerialNum():null;
    }
    
    /**
     * 存贮客户端证书方法
     * @param phoneNum 联系人手机号码
     * @param cert 联系人证书
     */
    public void storeCertificate(String phoneNum, String cert) {
        // Eviction happens only when the map is full and the number is new, so replacing an
        // existing entry keeps the size at 100. The removed key is the first in HashMap iteration
        // order, which follows hashing rather than insertion time, so any entry may go.
        if (table.size() >= MAXCOUNT && !table.containsKey(phoneNum)) {
            //移除列表中的一个联系人证书
            table.remove(table.keySet().iterator().next());
        }
        // A parse failure is only logged; the certificate is still stored, with a null serial.
        String serialNum = null;
        try {
            serialNum = CertUtil.getSerialNum(cert);
        } catch (SMTException e1) {
            System.out.println("解析证书序列号出错:"+e1.getMessage());
        }
        table.put(phoneNum, new CertAndSerial(serialNum, cert));
        try {
            // A write failure is only logged, so the new entry stays in memory even though the
            // file keeps the previous contents.
            writeObject();
        } catch (IOException e) {
            e.printStackTrace();
            System.err.println("序列化证书缓存文件出错:"+e.getMessage());
        }
    }

    private void writeObject() throws IOException {
        File file = new File(context.getFilesDir(), CERTFILENAME);
        FileOutputStream fos = new FileOutputStream(file);
        ObjectOutputStream oos = new ObjectOutputStream(fos);
        // Serializes the whole map in one object, which is why CertAndSerial must be Serializable.
        oos.writeObject(table);
        oos.close();
        fos.close();
    }

    @SuppressWarnings("unchecked")
    private void readObject() throws IOException, ClassNotFoundException {
        File file = new File(context.getFilesDir(), CERTFILENAME);
        FileInputStream fis = new FileInputStream(file);
        ObjectInputStream ois = new ObjectInputStream(fis);
        table = (HashMap<String, CertAndSerial>) ois.readObject();
        ois.close();
        fis.close();
    }

}
