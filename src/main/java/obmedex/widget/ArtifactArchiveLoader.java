/*
 * Reads the gzip resource whose name embeds the expected uncompressed SHA-256. It checks the
 * compressed bytes against an exact size and hash, then expands them under a second cap and
 * verifies the result the same way before returning it. verifySizeAndHash performs both checks and
 * throws IOException on the first difference. sha256Hex produces the lowercase hex digest that
 * verifySizeAndHash compares against, and ResponsiveLayoutLoader reuses it.
 */
package obmedex.widget;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;

public abstract class ArtifactArchiveLoader {
	private static final int UNCOMPRESSED_SIZE = 3916298;

	private static final int COMPRESSED_SIZE = 400257;

	private static final String SHA256 = "7beec98cdcd9619eb0eb157e5a56cccdd2ef31f00b610fa648ae21dbf38f76a4";

	private static final String COMPRESSED_SHA256 = "ca0b90149e1ec9f1e7fb535e4fd5832597120ad7f4bb41ddd7eb2d7baf898137";

	public static final int[] expectedSizes = {14831963, 12731982, 10303807, 6959168};

	public static final int[] expectedOffsets = {65214, 65200, 65186, 62995};

	public static byte[] loadArchive22() throws IOException{
		// The resource name contains SHA256, so a different payload needs a matching resource name
		// as well as new size and hash constants.
		String name="/obmedex-widget22-"+SHA256+".gz";
		InputStream compressed=ArtifactArchiveLoader.class.getResourceAsStream(name);
		if(compressed==null)throw new IOException("missing audited archive-22 resource "+name);
		byte[] archive;
		try {
			ByteArrayOutputStream source=new ByteArrayOutputStream(COMPRESSED_SIZE);
			byte[] buffer=new byte[8192];
			for(;;) {
				int count=compressed.read(buffer);
				if(count==-1)break;
				if(count==0)continue;
				source.write(buffer,0,count);
				// The cap is checked after each write. Exactly COMPRESSED_SIZE bytes pass, and one
				// byte more fails without reading the rest of the stream.
				if(source.size()>COMPRESSED_SIZE)throw new IOException("compressed archive 22 is oversized");
			}
			archive=source.toByteArray();
		}finally {
			compressed.close();
		}
		// The compressed bytes are verified before decompression, so GZIPInputStream only receives
		// input with the expected size and hash.
		verifySizeAndHash(archive,COMPRESSED_SIZE,COMPRESSED_SHA256,"compressed archive 22");
		GZIPInputStream stream=new GZIPInputStream(new ByteArrayInputStream(archive));
		byte[] payload;
		try {
			ByteArrayOutputStream output=new ByteArrayOutputStream(UNCOMPRESSED_SIZE);
			byte[] buffer=new byte[8192];
			for(;;) {
				int count=stream.read(buffer);
				if(count==-1)break;
				if(count==0)continue;
				output.write(buffer,0,count);
				if(output.size()>UNCOMPRESSED_SIZE)throw new IOException("archive 22 expands beyond audited size");
			}
			payload=output.toByteArray();
		}finally {
			stream.close();
		}
		verifySizeAndHash(payload,UNCOMPRESSED_SIZE,SHA256,"archive 22");
		return payload;
	}

	/**
	 * Size is checked first, so a wrong length fails without computing a digest.
	 */
	public static void verifySizeAndHash(byte[] data,int expectedSize,String expectedSha256,String label)throws IOException {
		if(data.length!=expectedSize)throw new IOException(label+" byte count changed: expected="+expectedSize+", actual="+data.length);
		String actual=sha256Hex(data);
		if(!expectedSha256.equals(actual))throw new IOException(label+" SHA-256 changed: expected="+expectedSha256+", actual="+actual);
	}

	/**
	 * Each digest byte is masked to 0..255 and written as two lowercase hex digits. The leading
	 * zero is added by hand because Integer.toHexString omits it: 0x0a gives "0a" and -1 gives
	 * "ff", for 64 characters from a 32-byte digest.
	 */
	public static String sha256Hex(byte[] data){
		if(data==null)throw new IllegalArgumentException("SHA-256 input is null");
		try{
			byte[] digest=MessageDigest.getInstance("SHA-256").digest(data);
			StringBuilder output=new StringBuilder(digest.length*2);
			for(byte value:digest){
				int octet=value&0xff;
				if(octet<0x10)output.append('0');
				output.append(Integer.toHexString(octet));
			}
			return output.toString();
		}catch(NoSuchAlgorithmException exception){
			throw new IllegalStateException("SHA-256 is unavailable",exception);
		}
	}
}
