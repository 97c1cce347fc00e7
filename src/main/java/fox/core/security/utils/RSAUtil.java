/*
 * Static RSA helpers: generate a key pair as encoded bytes, rebuild key objects from those bytes,
 * and encrypt or decrypt data of any length with either key. Each of the four encrypt/decrypt
 * methods initializes a JCA cipher for its key and passes it to rsaSplitCodec, along with the
 * key's modulus size in bits. rsaSplitCodec processes the input one RSA block at a time and
 * concatenates the results.
 */
package fox.core.security.utils;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public class RSAUtil {
	
	public static final String RSA_ALGORITHM = "RSA";

	public static Map<Integer, byte[]> createKeys(int keySize) throws Exception{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance(RSA_ALGORITHM);
		kpg.initialize(keySize);
		KeyPair keyPair = kpg.generateKeyPair();
		Key publicKey = keyPair.getPublic();
		Key privateKey = keyPair.getPrivate();
		// Index 0 holds the public key in X.509 encoding and index 1 the private key in PKCS#8
		// encoding, the formats getPublicKey and getPrivateKey expect back.
		Map<Integer,byte[]> keyPairMap = new HashMap<Integer,byte[]>();
		keyPairMap.put(0,publicKey.getEncoded());
		keyPairMap.put(1,privateKey.getEncoded());
		return keyPairMap;
	}
	public static RSAPublicKey getPublicKey(byte[] publicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
		KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);
		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKey);
		RSAPublicKey key = (RSAPublicKey) keyFactory.generatePublic(x509KeySpec);
		return key;
	}
	public static RSAPrivateKey getPrivateKey(byte[] privateKey) throws NoSuchAlgorithmException, 
			InvalidKeySpecException {
		KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);
		PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(privateKey);
		RSAPrivateKey key = (RSAPrivateKey) keyFactory.generatePrivate(pkcs8KeySpec);
		return key;
	}
	public static byte[] publicEncrypt(RSAPublicKey publicKey,byte[] data) throws Exception{
		 Cipher cipher = Cipher.getInstance(RSA_ALGORITHM);
		 cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		 byte[] bytes = rsaSplitCodec(cipher, Cipher.ENCRYPT_MODE, data, publicKey.getModulus().bitLength());
		 return bytes;
	}
	public static byte[] privateDecrypt(RSAPrivateKey privateKey,byte[] data) throws Exception{
		Cipher cipher = Cipher.getInstance(RSA_ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		byte[] bytes = rsaSplitCodec(cipher, Cipher.DECRYPT_MODE, data, privateKey.getModulus().bitLength());
		return bytes;
	}
	public static byte[] privateEncrypt(RSAPrivateKey privateKey,byte[] data) throws Exception{
		 Cipher cipher = Cipher.getInstance(RSA_ALGORITHM);
		 cipher.init(Cipher.ENCRYPT_MODE, privateKey);
		 byte[] bytes = rsaSplitCodec(cipher, Cipher.ENCRYPT_MODE, data, privateKey.getModulus().bitLength());
		 return bytes;
	}
	public static byte[] publicDecrypt(RSAPublicKey publicKey,byte[] data) throws Exception{
		Cipher cipher = Cipher.getInstance(RSA_ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, publicKey);
		byte[] bytes = rsaSplitCodec(cipher, Cipher.DECRYPT_MODE, data, publicKey.getModulus().bitLength());
		return bytes;
	}
	/**
	 * Splits input into blocks no larger than one RSA operation accepts. Decryption consumes whole
	 * modulus-sized blocks, while encryption holds back 11 bytes per block, the overhead of PKCS#1
	 * v1.5 padding. With a 2048-bit key and 500 bytes to encrypt, the chunks are 245, 245 and 10
	 * bytes, each producing 256 bytes, so 768 bytes come out; decrypting those reads three
	 * 256-byte blocks. Empty input yields an empty array.
	 */
	private static byte[] rsaSplitCodec(Cipher cipher, int opmode, byte[] datas, int keySize) throws Exception{
		int maxBlock = 0;
		if(opmode == Cipher.DECRYPT_MODE){
			maxBlock = keySize / 8;
		}else{
			maxBlock = keySize / 8 - 11;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int offSet = 0;
		byte[] buff;
		int i = 0;
		while (datas.length > offSet) {
			if (datas.length - offSet > maxBlock) {
				buff = cipher.doFinal(datas, offSet, maxBlock);
			} else {
				buff = cipher.doFinal(datas, offSet, datas.length - offSet);
			}
			out.write(buff, 0, buff.length);
			i++;
			// The offset is recomputed from the block count rather than summed; each full step
			// advances exactly maxBlock bytes.
			offSet = i * maxBlock;
		}
		byte[] resultDatas = out.toByteArray();
		out.close();
		return resultDatas;
	}
}
