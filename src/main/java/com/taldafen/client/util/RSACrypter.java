package com.taldafen.client.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * RSA cryptography utility.
 */
public class RSACrypter {
	/**
	 * The character set used when encoding and decoding bytes to strings.
	 */
	private static Charset CHARSET_UTF8 = Charset.forName("UTF-8");
	
	/**
	 * Whether or not this rsa keyset is initialized?
	 */
	private boolean initialized = false;
	
	/**
	 * Whether or not this rsa keyset is initialized?
	 */
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * The {@link PrivateKey}.
	 */
	private PrivateKey privateKey = null;

	/**
	 * The {@link PublicKey}.
	 */
	private PublicKey publicKey = null;

	/**
	 * The {@link Cipher} object which is used to encrypt the data.
	 */
	private Cipher encrypter = null;

	/**
	 * The {@link Cipher} object which is
	 * used to decrypt the data.
	 */
	private Cipher decrypter = null;


	/**
	 * Initializes a {@link RSACrypter}.
	 */
	public RSACrypter() {
		try {
			
			encrypter = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			decrypter = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes a byte array to a string.
	 * @param data the data.
	 * @return the data as a string.
	 */
	public static String decode(byte[] data) {
		return new String(data, CHARSET_UTF8);
	}
	
	/**
	 * Initializes a {@link RSACrypter}.
	 * 
	 * @param publicKey path of the public key file, or null
	 * @param privateKey path of the private key file, or null
	 * @throws InvalidKeyException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchAlgorithmException
	 */
	public RSACrypter(String publicKey, String privateKey) throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException {
		this();
		
		if (privateKey != null) {
			loadPrivateKey(privateKey);
		}
		
		if (publicKey != null) {
			loadPublicKey(publicKey);
		}
	}

	/**
	 * Encrypts the data to array of bytes.
	 * 
	 * @param data the text to encrypt
	 * @return the encrypted bytes, or null on failure
	 */
	public byte[] encrypt(String data) {
		byte[] byteData = data.getBytes(CHARSET_UTF8);
		return encrypt(byteData);
	}

	/**
	 * Encrypts the data to array of bytes.
	 * 
	 * @param data the bytes to encrypt
	 * @return the encrypted bytes, or null on failure
	 */
	public byte[] encrypt(byte[] data) {
		byte[] bs;
		synchronized(encrypter) {
			try {
				bs = encrypter.doFinal(data);
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
				return null;
			} catch (BadPaddingException e) {
				e.printStackTrace();
				return null;
			}
		}
		return bs;
	}

	/**
	 * Decrypts the data to array of bytes.
	 * 
	 * @param data the text to decrypt
	 * @return the decrypted bytes, or null on failure
	 */
	public byte[] decrypt(String data) {
		byte[] byteData = data.getBytes(CHARSET_UTF8);
		return decrypt(byteData);
	}

	/**
	 * Decrypts the data to array of bytes.
	 * 
	 * @param data the bytes to decrypt
	 * @return the decrypted bytes, or null on failure
	 */
	public byte[] decrypt(byte[] data) {
		byte[] bs;
		synchronized(decrypter) {
			try {
				bs = decrypter.doFinal(data);
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
				return null;
			} catch (BadPaddingException e) {
				e.printStackTrace();
				return null;
			}
		}
		return bs;
	}

	private static byte[] loadKey(String dir) {
		byte[] keyBytes = null;
		
		File keyFile = new File(dir);

		DataInputStream dis;
		try {
			dis = new DataInputStream(new FileInputStream(keyFile));

			keyBytes = new byte[(int) keyFile.length()];
			dis.readFully(keyBytes);
			dis.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return keyBytes;
	}

	/**
	 * Loads the private key.
	 * 
	 * @param dir path of the key file
	 * @throws InvalidKeyException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchAlgorithmException
	 */
	public void loadPrivateKey(String dir) throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException {
		byte[] keyBytes = loadKey(dir);
		if (keyBytes == null) {
			throw new InvalidKeySpecException("Key file could not be read: " + dir);
		}
		loadPrivateKey(keyBytes);
	}

	/**
	 * Loads the private key.
	 * 
	 * @param data the PKCS#8 encoded key
	 * @throws InvalidKeySpecException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 */
	public void loadPrivateKey(byte[] data) throws InvalidKeySpecException, NoSuchAlgorithmException, InvalidKeyException {
		KeySpec spec = new PKCS8EncodedKeySpec(data);
		privateKey = KeyFactory.getInstance("RSA").generatePrivate(spec);
		decrypter.init(Cipher.DECRYPT_MODE, privateKey);
	}

	/**
	 * Loads the public key.
	 * 
	 * @param dir path of the key file
	 * @throws InvalidKeySpecException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 */
	public void loadPublicKey(String dir) throws InvalidKeySpecException, NoSuchAlgorithmException, InvalidKeyException {
		byte[] keyBytes = loadKey(dir);
		if (keyBytes == null) {
			throw new InvalidKeySpecException("Key file could not be read: " + dir);
		}
		loadPublicKey(keyBytes);
	}

	/**
	 * Loads the public key.
	 * 
	 * @param data the X.509 encoded key
	 * @throws InvalidKeySpecException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 */
	public void loadPublicKey(byte[] data) throws InvalidKeySpecException, NoSuchAlgorithmException, InvalidKeyException {
		KeySpec spec = new X509EncodedKeySpec(data);
		publicKey = KeyFactory.getInstance("RSA").generatePublic(spec);
		encrypter.init(Cipher.ENCRYPT_MODE, publicKey);
		initialized = true;
	}
}
