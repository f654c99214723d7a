/*
 * Writes raw bytes to a buffered file named fileName plus ".mrb" in Utils.BUFFER_FOLDER.
 * createFileBuffer must succeed before writeToBuffer does anything, and closeBuffer releases the
 * file. getBufferPath gives the file's absolute path, which stays null until creation succeeds.
 */
package com.dratavel.lib.comms;

import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class FileBuffer 
{
	private String mBufferPath;
	private BufferedOutputStream mBos = null;
	private static final String mClass = "FileBuffer";
	
	public boolean createFileBuffer(String fileName) 
	{
		Logger mLog = new Logger(mClass, "createFileBuffer");
		
		File tempF = new File(Utils.BUFFER_FOLDER + fileName + 
				".mrb");
		try {
			tempF.createNewFile();
			mBos = new BufferedOutputStream(new FileOutputStream (tempF));
			mBufferPath = tempF.getAbsolutePath();
		}
		catch (Exception e) {
			mLog.error("Exc:"+ e);
			return false;
		}
		return true;
	}
	
	public boolean writeToBuffer(byte[] aData) {
		Logger mLog = new Logger(mClass, "writeToBuffer");
		// Returns false when no buffer was created.
		if (mBos != null) {
			try {
				mBos.write(aData);
				// Each write is flushed, so the file holds all data accepted so far.
				mBos.flush();
			} 
			catch (Exception e) {
				mLog.error("Exc:"+ e.getMessage());
				return false;
			}
		}
		else {
			return false;
		}
		return true;
	}
	
	public void closeBuffer() {
		Logger mLog = new Logger(mClass, "CloseBuffer");
		if (mBos != null) {
			try {
				mBos.close();
			} 
			catch (Exception e) {
				mLog.error("Exc:"+ e.getMessage());
			}
		}
	}
	
	public String getBufferPath() {
		return mBufferPath;
	}
}
