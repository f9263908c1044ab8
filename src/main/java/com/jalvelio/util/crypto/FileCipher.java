package com.jalvelio.util.crypto;

import com.jalvelio.util.ProgressIndicatorI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileCipher {

	public static final int DECRYPT = 0;
	public static final int ENCRYPT = 1;
	BlockCipher cipher;
	ProgressIndicatorI progress;
	byte[] buf;

	public FileCipher( BlockCipher cipher) {
		this.cipher = cipher;
		// The file is read and ciphered in chunks of at most 8192 bytes, and progress advances
		// once per chunk.
		buf = new byte[8192];
	}

	public FileCipher( String key, int mode)
		throws EncryptionException
	{
		cipher = new Blowfish();
		cipher.engineInit( mode, key);
		buf = new byte[8192];
	}

	public void setProgressIndicator( ProgressIndicatorI progress) {
		this.progress = progress;
	}

	/**
	 * Sets the cipher property
	 *
	 * @param cipher
	 *            the cipher to set
	 */
	public void setCipher( BlockCipher cipher) {
		this.cipher = cipher;
	}

	public File doCipher( File file)
		throws EncryptionException, IOException
	{
		int len, pos;
		byte[] outbuf;
		// Output goes to a sibling file with ".tmp" appended, so report.dat becomes
		// report.dat.tmp. An existing file of that name is overwritten.
		File outfile = new File( file.getParent(), file.getName() + ".tmp");
		try (FileInputStream fin =  new FileInputStream( file))
		{
			pos = fin.available();
			if( progress != null){
				progress.setMaximum( pos);
			}
			// progress counts up from zero towards the file size
			pos = 0;
			try (FileOutputStream fout = new FileOutputStream( outfile))
			{
				boolean finished = false;
				while( (len = fin.read( buf)) > -1){
					if( fin.available() == 0){
						outbuf = cipher.engineDoFinal( buf, 0, len);
						finished = true;
					} else {
						outbuf = cipher.engineUpdate( buf, 0, len);
					}
					fout.write( outbuf);
					if( progress != null){
						pos += len;
						progress.setValue( pos);
					}
				}
				if( !finished){
					fout.write( cipher.engineDoFinal( buf, 0, 0));
				}
			} catch( EncryptionException | IOException ex){
				// A read, write or cipher error removes only the partial output and rethrows. The input
				// file is left in place.
				outfile.delete();
				throw( ex);
			}
		}

		if( !file.delete() || !outfile.renameTo( file)){
			throw new IOException( "Could not replace " + file);
		}
		return file;
	}

}
