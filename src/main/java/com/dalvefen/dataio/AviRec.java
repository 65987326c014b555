/*
 * Records BufferedImage frames into an AVI file through native functions that JNA binds to the
 * sgvfc library. The constructor works out how many input frames to drop and the rate fraction
 * nrate/nscale. Then startMovie opens the file, writeFrame converts and writes each image, and
 * finishMovie closes it. writeFrame writes every image it is given, so callers apply
 * getFramesToSkip themselves.
 */
package com.dalvefen.dataio;

import com.sun.jna.Native;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public class AviRec {
	// highest frame rate written to the video; faster input drops frames
	private static final float MAX_FPS = 30;

	private static boolean libraryRegistered = false;
	public native static int bgnwriteavi(String szOutfileName, int nwidth,
			int nheight, int nmax, int nrate, int nscale);
	public native static int writeavi(byte[] data, int len);
	public native static void endwriteavi();

	/**
	 * Native.register binds this class's native methods, and the static flag limits that to once
	 * per class load.
	 */
	private void registerLazily() {
		if (!libraryRegistered) {
			Native.register("sgvfc");
			libraryRegistered = true;
		}
	}

	private String path;
	private int width;
	private int height;

	private int nmax;
	private int nrate;
	private int nscale;

	private int framesToSkip;

	public AviRec(String path, int width, int height, float lengthInSeconds, int frameCount) {

		registerLazily();

		this.width = width;
		this.height = height;
		this.path = path;
		nmax = frameCount;

		float fps = frameCount/lengthInSeconds;

		// For 240 frames over 2 s, fps is 120, ceil(120/30) - 1 gives 3 frames skipped, and fps
		// becomes 120/4 = 30.
		framesToSkip = Math.max(0, (int) Math.ceil(fps/MAX_FPS) - 1);

		fps /= (framesToSkip + 1);

		// Seeks the smallest scale up to 10 that puts fps * scale within 0.1 of a whole number:
		// 12.5 fps gives nrate 25 and nscale 2.
		for (int i = 1; i <= 10; i++) {
			float frate = fps * i;
			if (Math.abs(frate - Math.round(frate)) < 0.1){
				nrate = Math.round(frate);
				nscale=i;
				break;
			}

			if (i == 10) throw new RuntimeException("Could not calculate nrate and nscale for fps=" + fps);
		}
	}

	public void startMovie() throws Error {

		registerLazily();

		bgnwriteavi(path, width, height, nmax, nrate, nscale);

	}
	
	
	/***
	 * @param image
	 * @return byte encoding of image to write as data
	 */
	public static byte[] getFrameData(BufferedImage image){
		
		// The raster must be backed by ints, or the cast throws.
		DataBufferInt dataBufferBack = (DataBufferInt)image.getRaster().getDataBuffer();
		
		//truncate width to a multiple of 4 and height to a multiple of 2
		int widthNorm = image.getWidth() - image.getWidth()%4;
		int heightNorm = image.getHeight()- image.getHeight()%2;
		
		byte[] data = new byte[widthNorm*heightNorm*3];

				
		int index = 0;
		// Rows go out bottom-up, with each pixel's low byte first (blue, green, red for
		// TYPE_INT_RGB). The index uses the full image width as stride. A 642x481 image yields
		// 640x480x3 = 921600 bytes.
		for(int k = heightNorm - 1; k >= 0; k--){
			for(int i = 0; i<widthNorm; i++){
				
				int value = dataBufferBack.getElem(k*image.getWidth()+i);
				data[index++]=(byte)((value>>0x00)&0xff);
				data[index++] = (byte) ((value>>0x08)&0xff);
				data[index++] = (byte) ((value>>0x10)&0xff);				
			}
		}
				
		return data;
				
	}
	
	public void writeFrame(BufferedImage image){
		
		byte[] data = getFrameData(image);		
		writeavi(data,data.length);
				
	}
	
	public void finishMovie() {

		endwriteavi();

	}

	public int getFramesToSkip() {
		return framesToSkip;
	}
	
	public static void main(String[] argv) {
		
		final String fname = "D:\\movie.avi";
		final int width = 640;
		final int height = 480;

		final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g2d = (Graphics2D) image.getGraphics();
		g2d.setFont(g2d.getFont().deriveFont(24f));
		g2d.setColor(Color.RED);

		final AviRec recorder = new AviRec(fname, width, height, 10.0f, 100);		
		
		recorder.startMovie();
		
		try{
		for(int i = 0; i<100; i++){
			
			g2d.drawString(String.valueOf(i), (int)Math.round(width*Math.random()), (int)Math.round(height*Math.random()));
			
			recorder.writeFrame(image);
			
		}
		}
		finally
		{
		  recorder.finishMovie();
		}
		
	}

}
