package com.cydara.cueme.platform.audio;

import android.media.MediaRecorder;

import com.cydara.mmi.util.StringUtil;

/**
 * Describes an audio format either by raw sample properties (bits, rate, channels) or by a
 * MediaRecorder output format and encoder pair with a file extension.
 */
public class AudioEncoding {

	public static final String AMR = "AMR";
	public static final String GSM = "GSM";
	public static final String MP3 = "MP3";
	public static final String PCM = "PCM";
	public static final String ULAW = "ULAW";
	public static final String THREEGPP = "THREEGPP";
	public static final String MP4 = "MP4";

	public static final int BITS_16 = 16;
	public static final int BITS_8 = 8;
	public static final int RATE_8K = 8000;
	public static final int RATE_16K = 16000;
	public static final int Mono = 1;
	public static final int Stereo = 2;
	public static final int INVALID = 0;

	/**
	 * INVALID (0) marks bits, rate or channel values that do not apply to this encoding.
	 */
	public static final AudioEncoding ENCODING_MICROSOFT_GSM_61 = new AudioEncoding(
			GSM,INVALID, INVALID,INVALID);

	public static final AudioEncoding ENCODING_PCM_8k_8Bit_Mono = new AudioEncoding(
			PCM,BITS_8, RATE_8K,Mono);

	public static final AudioEncoding ENCODING_PCM_8k_16Bit_Mono = new AudioEncoding(
			PCM,BITS_16, RATE_8K, Mono);

	public static final AudioEncoding ENCODING_AMR = new AudioEncoding(AMR,
			INVALID, INVALID,INVALID);

	public static final AudioEncoding ENCODING_3GPP = new AudioEncoding(
			THREEGPP, INVALID, INVALID,INVALID);

	public static final AudioEncoding ENCODING_ULAW = new AudioEncoding(ULAW,
			BITS_8, RATE_8K,Mono);
	
	/**
	 * The MediaRecorder constructor is used here, so the extension comes from the output format
	 * and is "mp4".
	 */
	public static final AudioEncoding ENCODING_MPEG4 = new AudioEncoding(MediaRecorder.OutputFormat.MPEG_4, 
			MediaRecorder.AudioEncoder.AAC, MP4 );

	/**
	 * Defaults to THREE_GPP with AMR_NB and the "3gpp" extension for instances built without a
	 * format.
	 */
	private int outputFormat = MediaRecorder.OutputFormat.THREE_GPP;

	private int encodingFormat = MediaRecorder.AudioEncoder.AMR_NB;; // Default
																		// AMR_NB

	private String encoding;
	private int rate;
	private int channel;
	private int bits;
	private String extension = "3gpp"; // Default extension

	public AudioEncoding() {

	}

	/**
	 * Create audio encoder and specify the extension
	 * 
	 * @param outputFormat
	 * @param encodingFormat
	 * @param encoding
	 * @param extension
	 * @throws Exception if the extension is blank and the output format is unknown
	 */
	public AudioEncoding(int outputFormat, int encodingFormat, String encoding,
			String extension) throws Exception {
		this.outputFormat = outputFormat;
		this.encodingFormat = encodingFormat;
		this.encoding = encoding;
		this.extension = extension;

		// A blank extension is derived from the output format; an unknown format makes this
		// constructor throw.
		if (StringUtil.isBlank(this.extension)) {
			this.extension = formatToExtension(this.outputFormat);
		}
	}

	/**
	 * Create audio encoding with the given sample bits, rate and channel count
	 * 
	 * @param encoding
	 * @param bits
	 * @param rate
	 * @param channel
	 */
	public AudioEncoding(String encoding, int bits, int rate, int channel) {
		this.encoding = encoding;
		this.rate = rate;
		this.channel = channel;
		this.bits = bits;
	}

	/**
	 * Create audio encoder; the extension is inferred from the output format
	 * and stays at the default if the format is unknown
	 * 
	 * @param outputFormat
	 * @param encodingFormat
	 * @param encoding
	 */
	public AudioEncoding(int outputFormat, int encodingFormat, String encoding) {
		// An unknown format is swallowed, keeping the "3gpp" extension while the output format
		// field holds the unknown value.
		try {
			this.outputFormat = outputFormat;
			this.encodingFormat = encodingFormat;
			this.encoding = encoding;
			this.extension = formatToExtension(this.outputFormat);
		} catch (Exception e) {

		}
	}

	/**
	 * Maps a MediaRecorder output format to its file extension
	 * 
	 * @param format
	 * @throws Exception if the format is unknown
	 */
	private static String formatToExtension(int format) throws Exception {
		// Only THREE_GPP and MPEG_4 are mapped; any other format throws.
		switch (format) {
		case MediaRecorder.OutputFormat.THREE_GPP:
			return "3gpp";
		case MediaRecorder.OutputFormat.MPEG_4 :
			return "mp4";
		}
		throw new Exception("Unknown output format");
	}
	

	

	public int getBits() {
		return bits;
	}

	public int getChannel() {
		return channel;
	}

	public String getEncoding() {
		return encoding;
	}

	public int getEncodingFormat() {
		return encodingFormat;
	}

	public String getExtention() {
		return extension;
	}

	public int getOutputFormat() {
		return outputFormat;
	}

	public int getRate() {
		return rate;
	}

}
