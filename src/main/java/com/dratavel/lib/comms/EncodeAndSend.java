/*
 * Encrypts five registration strings with JNCryptor's AES-256 format under one fixed password and
 * sends them, after the school code, as one registration request event. Each failed encryption is
 * logged and leaves that field null, which is still passed to addParam. If StartActivity supplies
 * no Comms, nothing is sent, yet the task still returns "sent".
 */
package com.dratavel.lib.comms;

import android.os.AsyncTask;

import com.dratavel.edu.StartActivity;
import com.dratavel.lib.diag.Logger;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

public class EncodeAndSend extends AsyncTask<String, Integer, String> {

	private static final String mClass = "EncodeAndSend";
	
	@Override
	protected String doInBackground(String... args) 
	{
		
		Logger mLog = new Logger(mClass, "doInBG");
		// args must hold at least five strings in this order: request id, email, first name,
		// surname, contact number.
		String reqID = args[0];
		String contactEmail = args[1];
		String contactFirstName = args[2];
		String contactSurName = args[3];
		String contactNo = args[4];
		
		mLog.info("ReqId >"+reqID+"<");
		
		JNCryptor jncryptor = new AES256JNCryptor();
		byte[] encReqId = null;
		byte[] encContEmail = null;
		byte[] encFirstName = null;
		byte[] encLastName = null;
		byte[] encContactNo = null;

		// getBytes uses the platform default charset.
		byte[] rawReqId = reqID.getBytes();
		byte[] rawContEmail = contactEmail.getBytes();
		byte[] rawFirstName = contactFirstName.getBytes();
		byte[] rawLastName = contactSurName.getBytes();
		byte[] rawContactNo = contactNo.getBytes();

		try {
			encReqId = jncryptor.encryptData(rawReqId, "CRYPT_PASSWORD_PLACEHOLDER".toCharArray());
		} catch (CryptorException e) {
			mLog.error("Exc: " + e.getMessage());
			e.printStackTrace();
		}
		try {
			encContEmail = jncryptor.encryptData(rawContEmail, "CRYPT_PASSWORD_PLACEHOLDER".toCharArray());
		} catch (CryptorException e) {
			mLog.error("Exc: " + e.getMessage());
			e.printStackTrace();
		}
		try {
			encFirstName = jncryptor.encryptData(rawFirstName, "CRYPT_PASSWORD_PLACEHOLDER".toCharArray());
		} catch (CryptorException e) {
			mLog.error("Exc: " + e.getMessage());
			e.printStackTrace();
		}
		try {
			encLastName = jncryptor.encryptData(rawLastName, "CRYPT_PASSWORD_PLACEHOLDER".toCharArray());
		} catch (CryptorException e) {
			mLog.error("Exc: " + e.getMessage());
			e.printStackTrace();
		}
		try {
			encContactNo = jncryptor.encryptData(rawContactNo, "CRYPT_PASSWORD_PLACEHOLDER".toCharArray());
		} catch (CryptorException e) {
			mLog.error("Exc: " + e.getMessage());
			e.printStackTrace();
		}
		
		Comms comms = StartActivity.getComms("reqRegisterDetails");

		if (comms != null) {
			// A listener for the response event is registered before the request is created and
			// sent.
			comms.listenForEvent(CommsManager.CM_EDU_REG_DETAILS_RES, CommsManager.CM_EDU_REG_DETAILS_RES);

			comms.createEvent(CommsManager.CM_EDU_REG_DETAILS_REQ);
			// Parameter order is fixed: the school code first, then the encrypted request id,
			// email, first name, last name and contact number.
			comms.addParam(StartActivity.gSchoolCode);
			comms.addParam(encReqId);
			comms.addParam(encContEmail);
			comms.addParam(encFirstName);
			comms.addParam(encLastName);
			comms.addParam(encContactNo);
			
			comms.send();
		}
		return "sent";	
	}
}
