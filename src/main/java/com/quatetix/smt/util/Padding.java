/*
 * Byte-array padding schemes with a matching unpad method each: PKCS#5, the 0x80-then-zeros
 * scheme, PKCS#1 v1.5 block types 1 and 2, and OAEP with SHA-1. The PKCS#5, PKCS#1 and OAEP unpad
 * methods return null when the input does not have the expected form. OAEPPadding and
 * UnOAEPPadding get their masks from MGF1, which picks its digest through the ALG_ constants.
 */
package com.quatetix.smt.util;

import com.quatetix.crypto.Digest;
import com.quatetix.crypto.digests.MD5Digest;
import com.quatetix.crypto.digests.SHA1Digest;
import com.quatetix.crypto.digests.SHA256Digest;
import com.quatetix.crypto.digests.SHA512Digest;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

/**
 * 类名：Padding 功能：填充算法
 */
public class Padding {

	/**
	 * Digest selectors accepted by MGF1; the code in this class passes only ALG_SHA1.
	 */
	static final int ALG_MD5 = 33;
	static final int ALG_SHA1 = 30;
	static final int ALG_SHA256 = 31;
	static final int ALG_SHA512 = 32;

	/**
	 * PKCS5Padding填充
	 * 
	 * @param data
	 *            原始数据
	 * @param blockSize
	 *            分组长度
	 * @return 填充后的数据
	 */
	public static byte[] PKCS5Padding(byte[] data, int blockSize) {
		// This always adds 1 to blockSize bytes, each holding the pad count. For example, 13 bytes
		// with blockSize 8 gives (1+1)*8-13 = 3, so three 0x03 bytes are added. An input of 16
		// bytes gains a whole extra block of eight 0x08 bytes.
		int paddLen = (data.length / blockSize + 1) * blockSize - data.length;
		byte[] out = new byte[data.length + paddLen];
		for (int i = 0; i < out.length; i++)
			out[i] = (byte) paddLen;
		System.arraycopy(data, 0, out, 0, data.length);
		return out;
	}

	/**
	 * UnPKCS5Padding去填充
	 * 
	 * @param data
	 *            填充后的数据
	 * @param blockSize
	 *            分组长度
	 * @return 去填充后的数据
	 */
	public static byte[] UnPKCS5Padding(byte[] data, int blockSize) {
		byte[] out = null;

		// 最后一位超过了块大小
		if (data == null || data.length == 0 || data[data.length - 1] > blockSize
				|| data[data.length - 1] < 0 || data[data.length - 1] > data.length) {
			out = null;
		} else {
			// Only the last byte decides how much is removed: 3 drops the final three bytes, and 0
			// keeps the whole input.
			int unPaddLen = data[data.length - 1]; // 填充长度
			out = new byte[data.length - unPaddLen];
			System.arraycopy(data, 0, out, 0, out.length);
		}
		return out;
	}

	/**
	 * PBOCPadding数据填充
	 * 
	 * @param data
	 *            原始数据
	 * @param blockSize
	 *            分组长度
	 * @param oneMoreFlag
	 *            是否需要增加一个填充分组
	 * @return 填充后的字符
	 */
	public static byte[] PBOCPadding(byte[] data, int blockSize,
			boolean oneMoreFlag) {
		// Aligned input with oneMoreFlag false is returned as the same array. Otherwise 0x80 and
		// zeros fill to the next block end: 5 bytes with blockSize 8 become the data, 0x80, 0x00,
		// 0x00.
		if (data.length % blockSize != 0 || oneMoreFlag) {
			int paddLen = (data.length / blockSize + 1) * blockSize
					- data.length; // 需要填充的个数
			byte[] out = new byte[data.length + paddLen];
			System.arraycopy(data, 0, out, 0, data.length);

			out[data.length] = (byte) 0x80; // 第一个添加0x80后跟0x00
			data = out;
		}
		return data;
	}

	/**
	 * UnPBOCPadding去填充
	 * 
	 * @param data
	 *            填充后的数据
	 * @return 去填充后的数据
	 */
	public static byte[] UnPBOCPadding(byte[] data) {
		// An all-zero array moves offset below 0 and throws ArrayIndexOutOfBoundsException.
		int offset = data.length - 1;
		while (data[offset] == 0x00) { // 先去除0x00
			offset--;
		}

		if (data[offset] == (byte) 0x80) // 去除0x80
			offset--;
		byte[] out = new byte[offset + 1]; // 没有0x80和0x00的明文长度
		System.arraycopy(data, 0, out, 0, out.length);
		return out;
	}

	/**
	 * 有签名填充(block type 1)
	 * 
	 * @param data
	 *            原始数据
	 * @param keyBits
	 *            模长度比特数
	 * @return 填充后的字符
	 */
	public static byte[] PKCS1Padding_1(byte[] data, int keyBits) {
		// For 20 data bytes under 1024 bits, the loop fills 0xFF at indexes 2 to 106, 0x00 goes at
		// 107, and the data occupies 108 to 127.
		int cnt = (keyBits + 7) / 8;// 模长 1024bit -> 128
		int i = 0;
		byte[] out = new byte[cnt];
		out[i++] = 0x00;
		out[i++] = 0x01;
		for (; i < cnt - data.length - 1; i++)
			out[i] = (byte) 0xff;
		out[i++] = 0x00;
		System.arraycopy(data, 0, out, i, data.length);

		return out;
	}

	/**
	 * 有签名去填充(block type 1)
	 * 
	 * @param data
	 *            填充后的数据
	 * @return 去填充后的数据
	 */
	public static byte[] UnPKCS1Padding_1(byte[] data) {
		byte[] out = null;
		// A missing 0x00 after the run of 0xFF bytes gives null; otherwise everything after that
		// 0x00 is returned.
		if (data == null || data.length < 3 || data[0] != 0x00 || data[1] != 0x01)
			return out;
		int i = 2;
		while (i < data.length && data[i] == (byte) 0xff)
			i++;
		if (i < data.length && data[i] == 0x00) {
			out = new byte[data.length - i - 1];
			System.arraycopy(data, i + 1, out, 0, out.length);
		}
		return out;
	}

	/**
	 * 无签名填充(block type 2)
	 * 
	 * @param data
	 *            原始数据
	 * @param keyBits
	 *            模长度比特数
	 * @return 填充后的字符
	 */
	public static byte[] PKCS1Padding_2(byte[] data, int keyBits) {
		int cnt = (keyBits + 7) / 8;
		int i = 0;
		byte[] out = new byte[cnt];
		out[i++] = 0x00;
		out[i++] = 0x02;
		// The PS length is cnt - 3 - data.length, for example 105 for 20 bytes under 1024 bits.
		// Data longer than cnt - 3 makes the size negative, and the allocation throws.
		byte[] ps = new byte[cnt - 3 - data.length];
		boolean hasZero;
		// The whole PS is redrawn until it holds no 0x00, because UnPKCS1Padding_2 finds the end
		// of PS at the first zero byte.
		do {
			new SecureRandom().nextBytes(ps);
			if (hasZero(ps))
				hasZero = true;
			else
				hasZero = false;
		} while (hasZero);

		System.arraycopy(ps, 0, out, i, ps.length);
		i += ps.length;
		out[i++] = 0x00;
		System.arraycopy(data, 0, out, i, data.length);
		return out;
	}

	/**
	 * 检查ps中是否含有0x00
	 */
	private static boolean hasZero(byte[] b) {
		boolean flag = false;
		for (byte bb : b) {
			if (bb == 0x00) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * 无签名解填充(block type 2)
	 * 
	 * @param data
	 *            填充后的数据
	 * @return 去填充后的数据
	 */
	public static byte[] UnPKCS1Padding_2(byte[] data) {
		byte[] out = null;
		if (data == null || data.length < 3 || data[0] != 0x00 || data[1] != 0x02)
			return out;
		int i = 2;
		while (i < data.length && data[i] != 0x00)
			i++;
		if (i < data.length && data[i] == 0x00) {
			out = new byte[data.length - i - 1];
			System.arraycopy(data, i + 1, out, 0, out.length);
		}
		return out;
	}

	/**
	 * OAEP填充
	 * 
	 * @param param
	 *            L
	 */
	public static byte[] OAEPPadding(byte[] data, int keyBits, byte[] param) {
		int tlen = (keyBits + 7) / 8;// 获取模长度 1024bit -> 128byte
		byte[] to = null;
		int flen = data.length;// 获取填充原文长度
		int emlen = tlen - 1; // 获取maskedDB和maskedSeed两部分整体的空间长度
		byte[] seedRand = new byte[20]; // 随机种子数(20=SHA1算法的摘要长度)
		to = new byte[tlen];
		// In the to array, index 0 holds 0x00, 1 to 20 hold the seed and 21 to 40 hold lHash. Zero
		// bytes follow, then 0x01 at emlen - flen, and the message fills the last flen bytes. With
		// 1024 bits, emlen is 127, so at most 86 message bytes fit; an 86-byte message leaves no
		// zero bytes and puts 0x01 at index 41.
		if (flen > emlen - 2 * 20 - 1) {
			to = null;
		} else {
			if (emlen < 2 * 20 + 1) {
				to = null;
			} else {
				/**
				 * 1.对输入的可选参数L 作摘要，得到lHash=Hash(L)，这里的Hash()默认使用SHA1摘要算法，所以lHash
				 * 的长度是20字节，各应实现与加密端保持一致.
				 */
				to[0] = 0x00;
				Digest digest = new SHA1Digest();
				digest.reset();
				int tmplen = 0;
				if (param == null) {
					tmplen = 0;
				} else {
					tmplen = param.length;
				}
				digest.update(param, 0, tmplen);
				digest.doFinal(to, 21); // digest result to lHash in DB

				/**
				 * 2.原样跟到Data Block区域,数据填充区域被填充值为 PS(数量不等的0x00) + 0x01 + M
				 */
				int i = 0;
				for (i = 0; i < emlen - flen - 2 * 20 - 1; i++)
					to[i + 2 * 20 + 1] = 0x00;
				to[emlen - flen] = 0x01;
				System.arraycopy(data, 0, to, emlen - flen + 1, flen);
				/**
				 * 3.产生随机种子seed
				 */
				Random random = new SecureRandom();
				random.nextBytes(seedRand);
				System.arraycopy(seedRand, 0, to, 1, 20);

				/**
				 * 4.用MGF1函数计算DB的掩码dbMask=MFG1(seed, emLen -20)
				 */
				byte[] dbmask = MGF1(seedRand, emlen - 20,
						ALG_SHA1);
				/**
				 * 5.用dbMask 对DB 的字节异或处理后生成最终新的DB
				 * 其中每个字节进行异或（也就是to[i+21]与dbMask[i]对应地址进行异或运算）
				 */
				for (i = 0; i < emlen - 20; i++)
					to[i + 21] = (byte) (to[i + 21] ^ dbmask[i]);

				// 此处to的布局有别于参考文档，计算maskedSeed需要使用to数组从21开始的maskedDB
				byte[] tmpdata = new byte[emlen - 20];
				// maskedDB is emlen - 20 bytes (107 for 1024 bits) and must already be masked
				// here, because the seed mask is derived from it.
				System.arraycopy(to, 21, tmpdata, 0, emlen - 20);
				/**
				 * 6.使用MGF1函数计算出seed的掩码值 seedMask = MFG1(maskedDB, 20)
				 */
				byte[] seedmask = MGF1(tmpdata, 20, ALG_SHA1);

				/**
				 * 7.用seedMask对seed的字节异或处理后生成最终的maskedSeed，也就是对应to[i+1]与seedMask[i]对应进行异或运算
				 * maskedSeed = seed (exclusive-or) seedMask 8. 对处理好的maskedSeed和maskedDB和0x00拼成最终的密文EM
				 * EM = 0x00||maskedSeed||maskedDB
				 */
				for (i = 0; i < 20; i++)
					to[i + 1] = (byte) (to[i + 1] ^ seedmask[i]);

			}
		}
		return to;
	}

	/**
	 * OAEP解填充
	 * 
	 * @param param
	 *            L
	 */
	public static byte[] UnOAEPPadding(byte[] data, int keyBits, byte[] param) {
		int num = (keyBits + 7) / 8;
		int length = data.length;
		byte[] out = null;
		byte[] phTmp = new byte[20];// sha1 entire bytes = 20
		byte[] phash = new byte[20];// sha1 entire bytes = 20

		// After the decrement, num is the length after the leading byte (127 for 1024 bits).
		// data[0] is not inspected, and data must hold at least num + 1 bytes.
		num--;
		if (num < 2 * 20 + 1) {
			out = null;
		} else
		{

			byte[] seed = null;
			byte[] maskeddb = null;
			int flen = num;
			int dblen = num - 20;
			// db is a scratch buffer: from dblen it holds the 20-byte masked seed, then the
			// maskedDB. With 1024 bits, db has 107 + 127 = 234 bytes, and maskedDB is read from
			// 127 to 233.
			byte[] db = new byte[dblen + num];
			System.arraycopy(data, 1, db, dblen, flen);
			/**
			 * 1.从EM中拆解出maskedDB
			 */
			maskeddb = new byte[dblen];
			System.arraycopy(db, dblen + 20, maskeddb, 0, dblen);
			/**
			 * 2.使用MFG1函数计算出seed的掩码值seedMask
			 */
			seed = MGF1(maskeddb, 20, ALG_SHA1);

			/**
			 * 3. 从EM拆解出maskeedSeed并使用seedMask对其字节异或得到解出的seed
			 */
			int i;
			for (i = 0; i < 20; i++)
				seed[i] = (byte) (seed[i] ^ db[dblen + i]);
			/**
			 * 4. 使用MGF1函数计算出dbMask
			 */
			byte[] dbnew = MGF1(seed, dblen, ALG_SHA1);
			/**
			 * 5. 使用dbMask 对maskedDB作异或计算
			 */
			for (i = 0; i < dblen; i++)
				dbnew[i] = (byte) (dbnew[i] ^ maskeddb[i]);

			/**
			 * 6. 验证可选参数L的摘要 lHash = H(L) 对比解到的dbnew前20个字节与lHash是否相等
			 */
			System.arraycopy(dbnew, 0, phTmp, 0, 20);
			Digest dig = new SHA1Digest();

			dig.reset();
			int tmplen = 0;
			if (param == null) {
				tmplen = 0;
			} else {
				tmplen = param.length;
			}

			dig.update(param, 0, tmplen);
			dig.doFinal(phash, 0);
			// Any mismatch in the first 20 bytes, such as from a different L, returns null.
			if (!Arrays.equals(phTmp, phash)) {
				return null;
			}

			/**
			 * 7. 最后解出真正的明文
			 */
			for (i = 20; i < dblen; i++) {
				if (dbnew[i] != 0x00)
					break;
			}
			if (i == dblen) {
				return null;
			}
			if (dbnew[i] != 0x01) {
				return null;
			}

			i++; // skip the 0x01 separator
			int mlen = dblen - i; // 去除填充部分，得到明文
			out = new byte[mlen];
			System.arraycopy(dbnew, i, out, 0, mlen);

		}

		return out;
	}

	/**
	 * MGF1掩码生成函数
	 * 
	 * @param seed
	 *            随机种子
	 * @param masklen
	 *            产生掩码的长度
	 * @param hashAlgo
	 *            MGF1摘要算法的类型
	 * @return 掩码字节数组
	 */
	public static byte[] MGF1(byte[] seed, int masklen, int hashAlgo) {
		int hLen = 0;
		int outlen = 0;

		byte[] cnt = new byte[4];
		// 64 bytes is the SHA-512 output size, the largest of the four digests, so a final partial
		// block always fits.
		byte[] md = new byte[64];

		Digest digest = null;
		switch (hashAlgo) {
		case ALG_SHA1:
			digest = new SHA1Digest();
			break;

		case ALG_SHA256:
			digest = new SHA256Digest();
			break;

		case ALG_SHA512:
			digest = new SHA512Digest();
			break;

		case ALG_MD5:
			digest = new MD5Digest();
			break;

		default:
			return null;
		}

		hLen = digest.getDigestSize();
		byte[] mask = new byte[masklen];
		int i = 0;
		// Full digests go straight into mask, and the last one is cut to fit. For SHA-1 with
		// masklen 107, counters 0 to 4 write 100 bytes and counter 5 supplies the last 7. A
		// masklen of 0 returns an empty array.
		while (outlen < masklen) {
			/** 1.设定4个字节的计数，初始值为00 00 00 00 */
			/**
			 * 2.所有的计数字段按照大端顺序存储，每轮结束后计数值增加1 PS：计数值范围为0～2^32-1
			 */
			cnt[0] = (byte) ((i >> 24) & 0x000000ff);
			cnt[1] = (byte) ((i >> 16) & 0x000000ff);
			cnt[2] = (byte) ((i >> 8) & 0x000000ff);
			cnt[3] = (byte) (i & 0x000000ff);
			/**
			 * 3.使用摘要函数Hash，对随机种子seed||计数值cnt计算摘要： Hash(seed || cnt)
			 */
			digest.reset();
			digest.update(seed, 0, seed.length);
			digest.update(cnt, 0, 4);
			if ((outlen + hLen) <= masklen) {
				/**
				 * 4.拼接摘要值到存储掩码的对象中去，计算方式如下：
				 * mask = mask || Hash(seed || cnt)
				 */
				digest.doFinal(mask, outlen);
				outlen += hLen;
			} else {
				digest.doFinal(md, 0);
				/**
				 * 5.如果拼接完下一个hLen字节后，得到的长度大于所期待的输出掩码值长度 masklen
				 * 则只取摘要结果的前masklen - outlen字节拼接进去
				 */
				System.arraycopy(md, 0, mask, outlen, masklen - outlen);
				outlen = masklen;
			}
			i++;
		}

		return mask;
	}
}
