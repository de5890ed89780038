/*
 * Wraps socket message bytes in either a pass-through or a Rijndael CBC cipher, chosen once at
 * construction with Rijndael as the default. On the first send only, outgoing data gets a fixed
 * prefix; it is then encrypted and Base64-encoded by the inner driver, and one zero byte is
 * appended. Incoming data is decoded and decrypted first, and the first decrypted message must
 * start with the same prefix, which is removed. Two flags track whether the first send and the
 * first receive have happened, and reset() re-arms both.
 */
package net.pelvitia.internal.api.secure;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.RijndaelEngine;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Base64;

public class APICryptDriver implements CryptDriverInterface {
	
	/**
	 * Pass-through driver; isEncrypted() tells the modes apart by checking for this type.
	 */
	private class CryptDriver_None implements CryptDriverInterface {
		@Override
		public byte[] encrypt(byte[] message) {
			return message;
		}
		@Override
		public byte[] decrypt(byte[] message) {
			return message;
		}
	}
	
	private class CryptDriver_Rijndael implements CryptDriverInterface {
		private char[] password;
		private byte[] salt;
		private int iterationCount;
	    private PaddedBufferedBlockCipher encryptCipher;
	    private PaddedBufferedBlockCipher decryptCipher;
		public CryptDriver_Rijndael() {
			super();
		    password="PASSWORD_PLACEHOLDER".toCharArray();
		    salt="SALT_PLACEHOLDER".getBytes();
			iterationCount = 5;
		    
		    // PKCS#12 derivation with SHA-1 yields both a 256-bit key and a 256-bit IV from the
		    // same password and salt, so both sides derive identical parameters.
		    byte[] pkcs12PasswordBytes=PBEParametersGenerator.PKCS12PasswordToBytes(this.password);

		    PKCS12ParametersGenerator pGen = new PKCS12ParametersGenerator(new SHA1Digest());
		    pGen.init(pkcs12PasswordBytes, salt, iterationCount);
		    ParametersWithIV aesCBCParams =
		    	(ParametersWithIV) pGen.generateDerivedParameters(256,256);
		    
            // A 256-bit Rijndael block, wider than AES's 128 bits, is what lets the 256-bit IV
            // fill one CBC block.
            BlockCipher engine=new RijndaelEngine(256);            
            CBCBlockCipher cbc=new CBCBlockCipher(engine);
            encryptCipher=
            	new PaddedBufferedBlockCipher(cbc,new PKCS7Padding());

            encryptCipher.init(true,aesCBCParams);
            
            // Decryption gets its own engine and cipher because each padded cipher is initialised
            // for one direction only.
            engine=new RijndaelEngine(256);            
            cbc=new CBCBlockCipher(engine);
            decryptCipher=
            	new PaddedBufferedBlockCipher(cbc,new PKCS7Padding());
            decryptCipher.init(false,aesCBCParams);
		}
		@Override
		public byte[] encrypt(byte[] input) throws DataLengthException, IllegalStateException, InvalidCipherTextException {
            // The buffer is sized for input plus PKCS7 padding: 10 bytes need 32, and 32 bytes
            // need 64 because a whole padding block is added.
            byte[] cipherText=new byte[encryptCipher.getOutputSize(input.length)];

            int cipherLength=encryptCipher.processBytes(
            		input,0,input.length,cipherText,0);
            encryptCipher.doFinal(cipherText,cipherLength);
            
            // Output is Base64 text bytes, which is why decrypt decodes before deciphering.
            return Base64.encode(cipherText);
		}
		@Override
		public byte[] decrypt(byte[] input) throws DataLengthException, IllegalStateException, InvalidCipherTextException {
            input=Base64.decode(input);
            // This size is an upper bound; the real plaintext length is processBytes plus doFinal,
            // after doFinal removes the padding.
            byte[] plainText=new byte[decryptCipher.getOutputSize(input.length)];
            int plainLength=decryptCipher.processBytes(
            		input,0,input.length,plainText,0);
            int outputLength=decryptCipher.doFinal(plainText,plainLength);
            outputLength+=plainLength;
            byte[] resultBytes=plainText;
            if (outputLength!=input.length) {
                // Copies out only the unpadded plaintext.
                resultBytes=new byte[outputLength];
                System.arraycopy(plainText,0,resultBytes,0,outputLength);
            }
            return resultBytes;
		}		
	}
	
	/**
	 * Any other value passed to the constructor falls through to Rijndael.
	 */
	public final static int ENCRYPT_TYPE_NONE=0;
	public final static int ENCRYPT_TYPE_RIJNDAEL=1;
	
	private CryptDriverInterface driver;
	
	public APICryptDriver() {
		this(ENCRYPT_TYPE_RIJNDAEL);
	}
	
	public APICryptDriver(int encryptType) {
		super();
		switch (encryptType) {
			case ENCRYPT_TYPE_NONE : 
				driver=new CryptDriver_None();
				break;
			case ENCRYPT_TYPE_RIJNDAEL :
			default :
				driver=new CryptDriver_Rijndael();
				break;
		}
	}

	// prefix of the first encrypted message in each direction
	byte[] handshake=new byte[]{64,80,105};
	/**
	 * Cleared once the prefix has been sent or checked, so only the first message in each
	 * direction carries it.
	 */
	private boolean firstTx=true;
	private boolean firstRx=true;
	@Override
	public byte[] encrypt(byte[] message) throws Exception {
		if (firstTx && isEncrypted()) {
			// The prefix goes in before encryption, so it travels inside the ciphertext; a 5-byte
			// message becomes 8 bytes.
			byte[] newArr=new byte[message.length+handshake.length];
			System.arraycopy(this.handshake,0,newArr,0,this.handshake.length);
			System.arraycopy(message,0,newArr,this.handshake.length,message.length);
			message=newArr;
			firstTx=false;
		}
		
		message=this.driver.encrypt(message);
		// one trailing zero byte follows the encoded message
		byte[] tx=new byte[message.length+1];
		System.arraycopy(message,0,tx,0,message.length);
		return tx;
	}

	@Override
	public byte[] decrypt(byte[] message) throws Exception {
		message=this.driver.decrypt(message);
		if (firstRx && isEncrypted()) {
			for (int i=0;i<this.handshake.length;i++) {
				// A decrypted message shorter than the prefix throws an index exception rather
				// than this handshake error.
				if (this.handshake[i]!=message[i]) 
					throw new Exception("Secure API socket failed handshaking");
			}
			byte[] tmp=new byte[message.length-this.handshake.length];
			System.arraycopy(message,this.handshake.length,tmp,0,tmp.length);
			message=tmp;
			firstRx=false;
			return message;
		}
		else 
			return message;
	}
	
	/**
	 * True for every driver except the pass-through one.
	 */
	public boolean isEncrypted() {
		if (driver instanceof CryptDriver_None) return false;
		else return true;
	}
	
	/**
	 * Lets the next message in each direction send and expect the prefix again.
	 */
	public void reset() {
		this.firstTx=true;
		this.firstRx=true;
	}
}
