/*
 * Computes a CRC-32-style checksum of a file's bytes and writes it as an uppercase hex line at the
 * top of that file. The constructor fills a 256-entry lookup table from the reflected polynomial,
 * crc32 folds the input through that table and XORs a fixed constant at the end, and main walks
 * one folder level of test data, rewriting each ".mop" file in place.
 */
package com.dalvefen.plugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;

/**
 * This is utility class to add CRC32 signature to the file.
 *
 */
public class SignatureCreator {

	private int[] crc_tab = new int[256];

	public SignatureCreator() {
		crc32GenTab(); // generate CRC32 table
	}	

	/**
	 * Each entry is its index shifted right eight times, XORing the polynomial whenever the bit
	 * shifted out was 1; entry 0 stays 0.
	 */
	private void crc32GenTab() {
		int poly = 0xEDB88320;
		int crc_tmp;

		for (int i = 0; i < 256; i++) { // generate table for every number
			crc_tmp = i;
			for (int j = 8; j > 0; j--) {
				if ((crc_tmp & 1) != 0) { // if least significant bit is 1
					crc_tmp = (crc_tmp >> 1) ^ poly;
				} else {
					crc_tmp >>= 1; // shift bit
				}
			}
			crc_tab[i] = crc_tmp;
		}

	}

	public String crc32(byte[] b) {
		int crc = -1;
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
		// Input is read four bytes at a time; readByte throws EOFException at the end, which ends
		// the loop, so a last group of fewer than four bytes is not folded in.
		while (true) {
			try {				
				byte byte1 = dis.readByte();
				byte byte2 = dis.readByte();
				byte byte3 = dis.readByte();
				byte byte4 = dis.readByte();
				// The table index takes only the low byte of crc XOR buffer, so of each four-byte
				// group only the last byte affects the lookup.
				int buffer = ((0xFF & byte1) << 24) | ((0xFF & byte2) << 16)
						| ((0xFF & byte3) << 8) | (0xFF & byte4);
				// we get 4 byte (32 bit) number here
				crc = (crc >> 8 & 0x00FFFFFF) ^ crc_tab[(crc ^ buffer) & 0x000000FF];
			} catch (IOException e) {// end of file
				break;
			}
		}

		crc ^= 0xCA560DF1;
		// %X prints no leading zeros, so the signature can be shorter than eight characters, e.g.
		// 0x00ABCDEF becomes "ABCDEF".
		String hex = String.format("%X", crc);
		return hex;
	}
	
	public static void main(String[] args) throws Exception {
		
		File testDataFolder = new File("e:\\LocalSCF\\QA\\TestData");
		for (File testFolder : testDataFolder.listFiles()) {
			if (testFolder.isDirectory()) {
				for (File inputFile : testFolder.listFiles()) {
					if (inputFile.getName().endsWith(".mop")) {
						processFile(inputFile); 
					}
				}
			}
					
		}
		
	}

	private static final void processFile(File inputFile) throws IOException {
		System.out.println("Processing " + inputFile.toString());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (FileInputStream inputStream = new FileInputStream(inputFile)) {
			byte[] buffer = new byte[1024];
			int count;
			while ((count = inputStream.read(buffer)) > -1) {
				baos.write(buffer, 0, count);
			}
		}
		SignatureCreator sg = new SignatureCreator();
		byte[] data = baos.toByteArray();
		String signature = sg.crc32(data);
		// The checksum covers the original bytes; the file is then recreated with the signature as
		// its first line, followed by the original content decoded as US-ASCII.
		inputFile.delete();
		try (PrintWriter inputWriter = new PrintWriter(inputFile)) {
			inputWriter.print(signature);
			inputWriter.println();
			inputWriter.write(new String(data, Charset.forName("US-ASCII")));
		}

	}

}
