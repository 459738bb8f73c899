/*
 * Reads settings from lib/config.xml inside the jar that holds this class, picks one user element
 * and caches its values in static fields. getValue opens the jar and parses the XML with external
 * entities turned off. It uses the select number as a 1-based index into the user elements and
 * returns that user's child text, as a String for userName and as an int for other names. The
 * public getters call getValue lazily, and every failure is printed and returned as 0.
 */
package com.quatetix.util;

import java.io.InputStream;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigFileUtil {

	/**
	 * 1-based index read from the select element; 0 means no user is chosen.
	 */
	private static int selectInt = 0;
	/**
	 * Kept between calls, so once a user is found, a later read with select 0 still uses that
	 * user.
	 */
	private static Node user = null;
	private static String configFileName = "lib/config.xml";

	private static int sm2PkeyType = 0;
	private static int sm2Signature = 0;
	private static int sm2Cipher = 0;
	private static String userName = null;
	private static String USERNAME = "userName";
	private static String SM2PKEYTYPE = "SM2PrivateKey";
	private static String SM2SIGNATURE = "SM2Signature";
	private static String SM2CIPHER = "SM2Cipher";

	private static synchronized Object getValue(String name) {
		ZipFile zFile = null;
		try {
			String fileSeparator = System.getProperty("file.separator");
			JarUtil util = new JarUtil(ConfigFileUtil.class);
			String zipFileName = util.getJarPath() + fileSeparator + util.getJarName();
			zFile = new ZipFile(zipFileName);
			InputStream in = zFile.getInputStream(zFile.getEntry(configFileName));
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 不解析外部实体
			factory.setExpandEntityReferences(false);
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(in);
			Element element = document.getDocumentElement();
			Node selectNode = element.getElementsByTagName("select").item(0);
			if ("select".equals(selectNode.getNodeName())) {
				selectInt = Integer.parseInt(selectNode.getFirstChild().getNodeValue().trim());
			}
			// Example: select 2 picks item(1), the second user element; a value beyond the user
			// count makes item return null, and getValue returns 0.
			if (element.hasChildNodes() && selectInt != 0) {
				NodeList users = element.getElementsByTagName("user");
				user = users.item(selectInt - 1);
			}
			if (user == null) {
				// Returns Integer 0 even when a String was asked for; getJCEUser maps that case to
				// null.
				return 0;
			} else {
				Node sNode = ((Element) user).getElementsByTagName(name).item(0);
				if (USERNAME.equals(name)) {
					return sNode.getFirstChild().getNodeValue().trim();
				} else {
					return Integer.parseInt(sNode.getFirstChild().getNodeValue().trim());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			try {
				// Closing in finally releases the jar on the early returns and on failures too.
				if (zFile != null) zFile.close();
			} catch (Exception ignored) {
			}
		}

	}

	public static int getSM2PrivateKeyType() {
		// 0 also serves as the not-loaded mark, so a setting that reads as 0 is looked up again on
		// every call.
		if (sm2PkeyType == 0) {
			sm2PkeyType = (int) getValue(SM2PKEYTYPE);
		}
		return sm2PkeyType;
	}

	public static int getSM2CipherType() {
		if (sm2Cipher == 0) {
			sm2Cipher = (int) getValue(SM2CIPHER);
		}
		return sm2Cipher;
	}

	public static int getSM2SignatureType() {
		if(sm2Signature == 0 ) {
			sm2Signature = (int) getValue(SM2SIGNATURE);
		}
		return sm2Signature;
	}

	public static  String getJCEUser() {
		if (userName == null) {
			Object value = getValue(USERNAME);
			userName = value instanceof String ? (String) value : null;
		}
		return userName;
	}
	
	public static void main(String[] args) {
		try {
			System.out.println(USERNAME + ":" + getValue(USERNAME));
			System.out.println(SM2PKEYTYPE + ":" + getValue(SM2PKEYTYPE));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
