/*
 * Builds DESFire commands either as ISO 7816 APDUs (a CLA/INS/P1/P2 header, an optional Lc byte,
 * data and an optional Le byte) or as native command streams, and cuts them into frames no larger
 * than a given size. The constructors store the header, a copy of the data, whether Le is wanted
 * and the command set. The first call to getDataToSend, getFrameDESFireEV1 or getFrameDESFireEV2
 * joins header, data and mMAC into mDataToSend, patches the length fields and caches the result,
 * so mMAC and the expected length must be set before that first call. The frame methods are then
 * called again and again while hasAdditionalFrame stays true, with mFrameDataPointer marking how
 * far the buffer has been sent.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.crypto.CharMixer;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.desfire.IDESFireEV1.CommandSet;
import com.ralvelor.nfclib.desfire.IDESFireEV1.CommunicationType;
import com.ralvelor.nfclib.interfaces.ICryptoGram;

import java.util.Arrays;

class DESFireCommand {

	static CustomModules modulesObj;
	/**
	 * For ISO commands built with data this is CLA, INS, P1, P2 plus a zero placeholder at index 4
	 * that later receives Lc; for native commands its first byte is the command code, as
	 * getCommand relies on.
	 */
	byte mHeader[] = null;
	byte mData[] = null;
	/**
	 * Appended after mData when the send buffer is built; no constructor sets it, so it has to be
	 * assigned before the first build, because later changes are ignored once the buffer is
	 * cached.
	 */
	byte mMAC[] = null;
	private byte[] mDataToSend = null;
	/**
	 * -1 means the send buffer has not been built yet; any other value is its cached length and
	 * stops every later rebuild.
	 */
	private int mDataToSendLength = -1;
	/**
	 * Read only by getFrameDESFireEV2 to decide between a one-byte and an extended Lc; -1 counts
	 * as short.
	 */
	private int expectedDataLength = -1;

	ICryptoGram.PaddingMethod paddingMethod = ICryptoGram.PaddingMethod.METHOD1;

	/**
	 * Offset in mDataToSend of the first byte that no frame has carried yet.
	 */
	private int mFrameDataPointer = 0;
	/**
	 * Starts true so that the first native frame call produces data; the frame methods clear it
	 * once the last bytes are taken, and native framing then returns null.
	 */
	private boolean mHasAdditionalFrame = true;
	public boolean mIsMacDataIncomplete = false;

	final byte mCommand;
	private byte mLE;
	private boolean mAddLE;
	final CommandSet mCmdSet;
	final CommunicationType mComType;

	// Counters that drive the branch checks woven through the methods.
	private static int opIndex = 1;
	private static int opState;

	/** CLA byte of native commands wrapped in ISO APDUs. */
	static final byte NATIVE_ISO_CLA = (byte) 0x90;

	// Key parts used when decoding the message strings.
	private static char stringKeyChar = '\ued5c';
	private static long stringKeyLong;
	private static int stringKeyInt;

	/**
	 * ISO command without data: the 4-byte header gets no Lc byte, and only Le is appended at
	 * build time, giving 00 INS P1 P2 Le.
	 */
	public DESFireCommand(byte command, byte P1, byte P2, byte LE,
			CommunicationType comType) {
		mHeader = new byte[] { (byte) 0x00, command, P1, P2 };
		mCommand = command;
		mLE = LE;
		mAddLE = true;
		mCmdSet = CommandSet.ISO;
		mComType = comType;
	}

	/**
	 * ISO command with data and Le: the fifth header byte is filled with the data length at build
	 * time, so 3 data bytes give 00 INS P1 P2 03 d1 d2 d3 Le.
	 */
	public DESFireCommand(byte command, byte P1, byte P2, byte[] data, byte LE,
			CommunicationType comType) {
		if (data == null) {

			// Null data is rejected before any field is set; the message text comes from
			// readString.
			throw new NullPointerException(readString('\0', "", "", "", 325304565).intern());

		}
		mCommand = command;
		mHeader = new byte[] { (byte) 0x00, command, P1, P2, 0 };
		mLE = LE;
		mAddLE = true;
		mData = Arrays.copyOf(data, data.length);
		mCmdSet = CommandSet.ISO;
		mComType = comType;
	}

	/**
	 * Same layout as the constructor above, except that no Le byte is appended when the buffer is
	 * built.
	 */
	public DESFireCommand(byte command, byte P1, byte P2, byte[] data,
			CommunicationType comType) {
		if (data == null) {
			throw new NullPointerException(readString('\0', "", "", "", 325304565).intern());

		}
		mCommand = command;
		mHeader = new byte[] { (byte) 0x00, command, P1, P2, 0 };
		mAddLE = false;
		mData = Arrays.copyOf(data, data.length);
		mCmdSet = CommandSet.ISO;
		mComType = comType;
	}

	/**
	 * In native mode the header is built by the utility from the command byte alone; in ISO mode
	 * the header starts empty, and Le is set to 0 and appended at build time.
	 */
	public DESFireCommand(byte command, CommunicationType comType,
			CommandSet cmdSet) {
		mCommand = command;
		switch (cmdSet) {
		case Native:
			mHeader = CustomModules.getUtility().append(command,
					new byte[0][0]);
			mAddLE = false;
			break;
		case ISO:
			mHeader = new byte[] {};
			mLE = 0x00;
			mAddLE = true;
			break;
		}
		mCmdSet = cmdSet;
		mComType = comType;
	}

	/**
	 * Data is mandatory and must be non-empty: in native mode it follows the command byte in the
	 * header, and in ISO mode it alone becomes the header, with a zero Le added at build time.
	 */
	public DESFireCommand(byte command, byte[] data, CommunicationType comType,
			CommandSet cmdSet) {
		mCommand = command;
		if (data == null) {

			throw new NullPointerException(readString('\0', "", "", "", 792168782).intern());

		}
		if (data.length == 0) {

			throw new IllegalArgumentException(readString('\0', "", "", "", 62376220).intern());

		}
		switch (cmdSet) {
		case Native:
			mHeader = CustomModules.getUtility().append(command, data);
			mAddLE = false;
			break;
		case ISO:
			mHeader = new byte[] {};
			mHeader = CustomModules.getUtility().append(mHeader, data);
			mLE = 0x00;
			mAddLE = true;
			break;
		}
		mCmdSet = cmdSet;
		mComType = comType;
	}

	/**
	 * In ISO mode an empty data array gives the wrapped header 0x90 INS 00 00, while non-empty
	 * data leaves the header to be made only of the caller's header bytes; in both modes a null
	 * header adds nothing.
	 */
	public DESFireCommand(byte command, byte[] header, byte[] data,
			CommunicationType comType, CommandSet cmdSet) {
		if (data == null) {

			throw new NullPointerException(readString('\0', "", "", "", 325304565).intern());

		}
		mCommand = command;
		switch (cmdSet) {
		case Native:
			if (header != null) {
				mHeader = CustomModules.getUtility().append(command, header);
			} else {
				mHeader = CustomModules.getUtility().append(command,
						new byte[0][0]);
			}
			mAddLE = false;
			break;
		case ISO:
			if (data.length > 0) {
				mHeader = new byte[] {};
			} else {
				mHeader = new byte[] { NATIVE_ISO_CLA, command, 0, 0 };
			}
			if (header != null) {
				mHeader = CustomModules.getUtility().append(mHeader, header);
			}
			mLE = 0x00;
			mAddLE = true;
			break;
		}
		mData = Arrays.copyOf(data, data.length);
		mCmdSet = cmdSet;
		mComType = comType;
	}

	/**
	 * Returns the command code passed to the constructor, whatever command set is used.
	 */
	public byte getCommandCode() {
		int step = 13 + opIndex;
		opState = step % 128;
		byte ret = mCommand;
		step = 111 + opState;
		opIndex = step % 128;
		if (!(step % 2 == 0)) {
			return ret;
		} else {
			((DESFireCommand) null).baseHashCode();
			return ret;
		}

	}

	/**
	 * Tells the caller whether another frame call is still needed to send the rest of the buffer.
	 */
	public final boolean hasAdditionalFrame() {
		int step = 93 + opIndex;
		opState = step % 128;
		boolean ret = this.mHasAdditionalFrame;
		if (!(step % 2 == 0)) {
			((DESFireCommand) null).baseHashCode();
		}
		step = 9 + opIndex;
		opState = step % 128;
		if (step % 2 == 0) {
			return ret;
		} else {
			int i = 22 / 0;
			return ret;
		}
	}

	/**
	 * Builds the full send buffer on the first call and returns the same cached array on every
	 * later call.
	 */
	public final byte[] getDataToSend() {
		int step = 3 + opState;
		opIndex = step % 128;
		if (step % 2 == 0) {
			int i = 4 / 0;
		}
		if (this.mDataToSendLength != -1)
			return this.mDataToSend;
		if (this.mHeader != null)
			this.mDataToSend = Arrays.copyOf(this.mHeader, this.mHeader.length);
		boolean dataRemaining = this.mData != null;
		if (dataRemaining)
			this.mDataToSend = CustomModules.getUtility().append(
					this.mDataToSend, this.mData, this.mMAC);
		if (!((mCmdSet == CommandSet.ISO) == false)) {
			if (this.mDataToSend.length > 4) {
				step = opIndex + 31;
				opState = step % 128;
				if (!(step % 2 == 0) ? this.mDataToSend.length << 2 > 0 : this.mDataToSend.length - 5 > 0) {
					step = opIndex + 9;
					opState = step % 128;

					// Lc counts the bytes after the 5-byte header: a 5-byte header with 8 data and
					// 8 MAC bytes gives 21 bytes, so index 4 becomes 16.
					this.mDataToSend[4] = (byte) (this.mDataToSend.length - 5);
				} else {
					// A 5-byte buffer is a header whose Lc placeholder has nothing to count, so it
					// is cut back to the first 4 bytes.
					this.mDataToSend = CustomModules.getUtility().append(
							Arrays.copyOfRange(this.mDataToSend, 0, 4));
				}
			}
			if ((mAddLE)) {
				step = 19 + opIndex;
				opState = step % 128;
				if (step % 2 == 0) {
					this.mDataToSend = CustomModules.getUtility().append(
							this.mDataToSend, new byte[] { mLE });
				} else {
					byte[] leBytes = new byte[0];
					leBytes[1] = mLE;
					this.mDataToSend = CustomModules.getUtility().append(
							leBytes, this.mDataToSend);
				}
			}
		}
		this.mDataToSendLength = this.mDataToSend.length;
		return this.mDataToSend;
	}

	/**
	 * Builds the buffer as getDataToSend does, then returns the next frame of at most frameSize
	 * bytes and moves mFrameDataPointer and mHasAdditionalFrame forward for the following call.
	 */
	public final byte[] getFrameDESFireEV1(int frameSize) {
		byte[] frameData = null;
		int step;
		if (this.mDataToSendLength == -1) {
			step = 87 + opState;
			opIndex = step % 128;

			if (this.mHeader != null) {
				step = 21 + opIndex;
				opState = step % 128;
				if (!(step % 2 == 0)) {
					this.mDataToSend = Arrays.copyOf(this.mHeader,
							this.mHeader.length);
					((DESFireCommand) null).baseHashCode();
				} else {
					this.mDataToSend = Arrays.copyOf(this.mHeader,
							this.mHeader.length);

				}

				step = opIndex + 93;
				opState = step % 128;

			}

			if (!((this.mData != null) == false)) {
				this.mDataToSend = CustomModules.getUtility().append(
						this.mDataToSend, this.mData);
			}
			if (this.mMAC != null) {
				this.mDataToSend = CustomModules.getUtility().append(
						this.mDataToSend, this.mMAC);
			}
			if (mCmdSet == CommandSet.ISO) {

				// Patches Lc when data follows the header; otherwise the placeholder is dropped,
				// and for a shorter buffer copyOfRange pads with zeros up to 4 bytes.
				if (this.mDataToSend.length - 5 > 0) {
					step = opState + 75;
					opIndex = step % 128;
					this.mDataToSend[4] = (byte) (this.mDataToSend.length - 5);

				} else {
					this.mDataToSend = CustomModules.getUtility().append(
							Arrays.copyOfRange(this.mDataToSend, 0, 4));
				}
				if ((mAddLE)) {
					this.mDataToSend = CustomModules.getUtility().append(
							this.mDataToSend, new byte[] { mLE });
				}
			}
			this.mDataToSendLength = this.mDataToSend.length;
		}
		switch (mCmdSet) {
		case Native:
			if ((mHasAdditionalFrame)) {
				// The first native frame carries raw bytes with no prefix, up to a full frameSize.
				if (this.mFrameDataPointer == 0) {
					if (this.mDataToSendLength > frameSize) {
						frameData = CustomModules.getUtility().append(null,
								Arrays.copyOfRange(this.mDataToSend,
										this.mFrameDataPointer, this.mFrameDataPointer + frameSize));
						this.mFrameDataPointer += frameSize;
					} else {
						step = opState + 121;
						opIndex = step % 128;
						if (step % 2 == 0) {
							frameData = CustomModules.getUtility().append(
									new byte[][] {
											Arrays.copyOfRange(this.mDataToSend,
													this.mFrameDataPointer, this.mDataToSendLength),
											null, null, null, null });
							this.mHasAdditionalFrame = true;
						} else {
							frameData = CustomModules.getUtility().append(
									null,
									Arrays.copyOfRange(this.mDataToSend,
											this.mFrameDataPointer, this.mDataToSendLength));
							this.mHasAdditionalFrame = false;
						}

						this.mFrameDataPointer = this.mDataToSendLength;
					}
				} else if ((this.mDataToSendLength - this.mFrameDataPointer <= frameSize - 1)) {
					step = opState + 43;
					opIndex = step % 128;
					this.mHasAdditionalFrame = false;
					byte[] includeCMDAdditional = { (byte) 0xAF };
					frameData = CustomModules.getUtility().append(
							includeCMDAdditional,
							Arrays.copyOfRange(this.mDataToSend,
									this.mFrameDataPointer, this.mDataToSendLength));
					this.mFrameDataPointer = this.mDataToSendLength;
					step = opIndex + 79;
					opState = step % 128;

				} else {
					byte[] includeCMDAdditional = { (byte) 0xAF };
					frameData = CustomModules.getUtility().append(
							includeCMDAdditional,
							Arrays.copyOfRange(this.mDataToSend,
									this.mFrameDataPointer, this.mFrameDataPointer + frameSize - 1));
					this.mFrameDataPointer += frameSize - 1;

				}
			}

			break;
		case ISO:

			if (this.mDataToSendLength > frameSize) {
				// Only wrapped native commands (CLA 0x90) are chained; any other ISO buffer is cut
				// to frameSize and marked finished.
				if (this.mDataToSend[0] != NATIVE_ISO_CLA) {
					frameData = Arrays.copyOf(this.mDataToSend, frameSize);
					this.mFrameDataPointer = this.mDataToSendLength;
					this.mHasAdditionalFrame = false;
					step = 83 + opState;
					opIndex = step % 128;

				} else {
					// These two command codes are always sent as one frame, whatever their length.
					if (this.mCommand == (byte) 0x8D
							|| this.mCommand == (byte) 0x8B) {
						this.mHasAdditionalFrame = false;
						frameData = this.mDataToSend;
					} else {
						// The first chained frame keeps the original header, carries frameSize - 6
						// data bytes, rewrites Lc to match and ends with Le 0. With frameSize 64
						// it holds buffer bytes 0–62 with Lc 58, and the pointer moves to 63.
						if (this.mFrameDataPointer == 0) {
							frameData = new byte[frameSize];
							System.arraycopy(this.mDataToSend, 0, frameData, 0,
									frameSize - 1);
							frameData[4] = (byte) (frameSize - 6);
							frameData[frameSize - 1] = 0x00;
							this.mFrameDataPointer = frameSize - 1;
						} else {
							// Later frames get a new header 90 AF 00 00 Lc. A full frame carries
							// frameSize - 6 bytes plus Le, and the last frame carries whatever is
							// left, with no trailing Le byte added.
							if (this.mDataToSendLength - this.mFrameDataPointer > frameSize - 6) {
								frameData = new byte[frameSize];

								System.arraycopy(new byte[] { NATIVE_ISO_CLA, (byte) 0xAF, 0, 0, (byte) (frameSize - 6) }, 0, frameData,
										0, 5);
								System.arraycopy(this.mDataToSend,
										this.mFrameDataPointer, frameData, 5,
										frameSize - 6);

								frameData[frameSize - 1] = 0x00;
								this.mFrameDataPointer = this.mFrameDataPointer
										+ frameSize - 6;
								step = 89 + opState;
								opIndex = step % 128;

							} else {
								frameData = new byte[this.mDataToSendLength
										- this.mFrameDataPointer + 5];
								System.arraycopy(new byte[] { NATIVE_ISO_CLA, (byte) 0xAF, 0, 0, (byte) (this.mDataToSendLength - this.mFrameDataPointer) }, 0, frameData,
										0, 5);
								System.arraycopy(this.mDataToSend,
										this.mFrameDataPointer, frameData, 5,
										this.mDataToSendLength
												- this.mFrameDataPointer);
								this.mFrameDataPointer = this.mDataToSendLength;
								this.mHasAdditionalFrame = false;
							}
						}
					}
				}
			} else {
				// A buffer that fits in one frame is sent whole as a copy and ends the sequence.
				frameData = Arrays.copyOf(this.mDataToSend,
						this.mDataToSendLength);
				this.mFrameDataPointer = this.mDataToSendLength;
				this.mHasAdditionalFrame = false;
			}
			break;
		}
		return frameData;
	}

	/**
	 * Works like getFrameDESFireEV1, but when frameSizeFlag is PICC_FRAME_SIZE_128 and either the
	 * buffer or expectedDataLength goes above 255, it writes an extended Lc instead of a single
	 * byte.
	 */
	public final byte[] getFrameDESFireEV2(int frameSize, PICCFrameSize frameSizeFlag) {
		byte[] frameData = null;
		int step = opIndex + 33;
		opState = step % 128;
		if (!(step % 2 == 0)) {
			((DESFireCommand) null).baseHashCode();
		}
		if (this.mDataToSendLength == -1) {
			if (this.mHeader != null) {
				step = 101 + opIndex;
				opState = step % 128;
				this.mDataToSend = Arrays.copyOf(this.mHeader,
						this.mHeader.length);
			}
			if (this.mData != null)
				this.mDataToSend = CustomModules.getUtility().append(
						this.mDataToSend, this.mData);
			if (this.mMAC != null) {
				step = 97 + opState;
				opIndex = step % 128;
				if (step % 2 == 0) {
					this.mDataToSend = CustomModules.getUtility().append(this.mDataToSend, mMAC);
				} else {
					this.mDataToSend = CustomModules.getUtility().append(this.mDataToSend, mMAC);
				}
			}
			if (!((mCmdSet == CommandSet.ISO) == false)) {
				if (this.mDataToSend.length - 5 > 0) {
					step = 113 + opState;
					opIndex = step % 128;
					// The one-byte Lc is kept unless both the size limit is exceeded and the flag
					// is PICC_FRAME_SIZE_128.
					if ((this.mDataToSend.length <= 255 && this.expectedDataLength <= 255)
							|| (frameSizeFlag != PICCFrameSize.PICC_FRAME_SIZE_128)) {
						this.mDataToSend[4] = (byte) (this.mDataToSend.length - 5);
					} else {
						// Extended form: the data length is turned into two bytes by the utility,
						// byte-reversed and given a leading zero byte, then placed at offset 5; a
						// further 0x00 is appended to the end.
						int lc = mDataToSend.length - 5;
						byte[] apduLengthLsb = CustomModules.getUtility().intToBytes(lc, 2);
						byte[] lcLsb = CustomModules.getUtility().reverseBytes(apduLengthLsb);
						byte[] zeroextendedlc = CustomModules.getUtility().append(new byte[] { 0 }, lcLsb);
						this.mDataToSend = CustomModules.getUtility().replaceWithByteArray(this.mDataToSend, 5, zeroextendedlc);
						this.mDataToSend = CustomModules.getUtility().append(this.mDataToSend, (byte) 0x00);

					}

				} else {
					this.mDataToSend = CustomModules.getUtility().append(
							Arrays.copyOfRange(this.mDataToSend, 0, 4));
				}
				if (mAddLE) {
					this.mDataToSend = CustomModules.getUtility().append(this.mDataToSend, new byte[] { this.mLE });
				}
			}
			this.mDataToSendLength = this.mDataToSend.length;
		}
		switch (mCmdSet) {
		case Native:
			if ((mHasAdditionalFrame)) {
				step = 119 + opState;
				opIndex = step % 128;
				// Unlike EV1, a first frame that fits in frameSize always ends the sequence.
				if (this.mFrameDataPointer == 0) {
					step = opIndex + 11;
					opState = step % 128;
					if (this.mDataToSendLength <= frameSize) {
						frameData = CustomModules.getUtility()
								.append(null,
										Arrays.copyOfRange(this.mDataToSend, this.mFrameDataPointer,
												this.mDataToSendLength));
						this.mHasAdditionalFrame = false;
						this.mFrameDataPointer = this.mDataToSendLength;
					} else {

						frameData = CustomModules.getUtility()
								.append(null,
										Arrays.copyOfRange(this.mDataToSend,
												this.mFrameDataPointer, this.mFrameDataPointer + frameSize));
						this.mFrameDataPointer += frameSize;

					}
				} else if ((this.mDataToSendLength - this.mFrameDataPointer <= frameSize - 1)) {
					this.mHasAdditionalFrame = false;
					byte[] includeCMDAdditional = { (byte) 0xAF };
					frameData = CustomModules.getUtility().append(
							includeCMDAdditional,
							Arrays.copyOfRange(this.mDataToSend,
									this.mFrameDataPointer, this.mDataToSendLength));
					this.mFrameDataPointer = this.mDataToSendLength;
				} else {
					byte[] includeCMDAdditional = { (byte) 0xAF };
					frameData = CustomModules.getUtility().append(
							includeCMDAdditional,
							Arrays.copyOfRange(this.mDataToSend,
									this.mFrameDataPointer, this.mFrameDataPointer + frameSize - 1));
					this.mFrameDataPointer += frameSize - 1;

				}
			}

			break;
		case ISO:
			if (this.mDataToSendLength > frameSize) {
				if (this.mDataToSend[0] != NATIVE_ISO_CLA) {
					frameData = Arrays.copyOf(this.mDataToSend, frameSize);
					this.mFrameDataPointer = this.mDataToSendLength;
					this.mHasAdditionalFrame = false;
				} else {
					step = 17 + opState;
					opIndex = step % 128;

					if ((step % 2 != 0 ? mCommand == (byte) 0x8D : mCommand == 0x1C)
							|| mCommand == (byte) 0x8B) {
						// The commands matched above go out as one unchained frame even when
						// longer than frameSize.
						this.mHasAdditionalFrame = false;
						frameData = this.mDataToSend;
					} else {
						if (this.mFrameDataPointer == 0) {
							frameData = new byte[frameSize];
							System.arraycopy(this.mDataToSend, 0, frameData, 0,
									frameSize - 1);
							frameData[4] = (byte) (frameSize - 6);
							frameData[frameSize - 1] = 0x00;
							this.mFrameDataPointer = frameSize - 1;
						} else {
							if (this.mDataToSendLength - this.mFrameDataPointer > frameSize - 6) {
								frameData = new byte[frameSize];
								System.arraycopy(new byte[] { NATIVE_ISO_CLA, (byte) 0xAF, 0, 0, (byte) (frameSize - 6) }, 0, frameData,
										0, 5);
								System.arraycopy(this.mDataToSend,
										this.mFrameDataPointer, frameData, 5,
										frameSize - 6);
								frameData[frameSize - 1] = 0x00;
								this.mFrameDataPointer = this.mFrameDataPointer
										+ frameSize - 6;
							} else {
								frameData = new byte[this.mDataToSendLength
										- this.mFrameDataPointer + 5];
								System.arraycopy(new byte[] { NATIVE_ISO_CLA, (byte) 0xAF, 0, 0, (byte) (this.mDataToSendLength - this.mFrameDataPointer) }, 0, frameData,
										0, 5);
								System.arraycopy(this.mDataToSend,
										this.mFrameDataPointer, frameData, 5,
										this.mDataToSendLength
												- this.mFrameDataPointer);
								this.mFrameDataPointer = this.mDataToSendLength;
								this.mHasAdditionalFrame = false;

							}
						}
					}
				}
			} else {
				frameData = Arrays.copyOf(this.mDataToSend,
						this.mDataToSendLength);
				this.mFrameDataPointer = this.mDataToSendLength;
				this.mHasAdditionalFrame = false;
			}
			break;
		}
		return frameData;
	}

	/**
	 * Reads the INS position of the header: byte 0 in native mode, byte 1 in ISO mode, so it fails
	 * on an ISO header shorter than two bytes.
	 */
	final byte getCommand() {
		int step = 75 + opIndex;
		opState = step % 128;
		if (!(step % 2 == 0)) {
			int length = ((Object[]) null).length;
		}
		switch (mCmdSet) {
		case Native: {
			return mHeader[0];
		}
		case ISO: {
			return mHeader[1];
		}
		}

		step = opState + 91;
		opIndex = step % 128;
		return 0;
	}

	/**
	 * Native mode returns the header without its leading command byte; ISO mode returns exactly 5
	 * bytes, with copyOfRange padding a 4-byte header with a zero in the Lc position.
	 */
	final byte[] getHeader() {
		int step = opState + 111;
		opIndex = step % 128;
		switch (mCmdSet) {
		case Native:
			return Arrays.copyOfRange(mHeader, 1, mHeader.length);
		case ISO:
			return Arrays.copyOfRange(mHeader, 0, 5);
		}
		step = opIndex + 107;
		opState = step % 128;
		if (step % 2 == 0) {
			return null;
		} else {
			int i = 48 / 0;
			return null;

		}
	}

	/**
	 * Must be called before the send buffer is first built, because only that build reads the
	 * value.
	 */
	public void setExpectedDataLength(int expectedDataLength) {
		int step = 29 + opIndex;
		opState = step % 128;
		this.expectedDataLength = expectedDataLength;
		if (step % 2 != 0) {
			int length = ((Object[]) null).length;
		}
		step = 109 + opState;
		opIndex = step % 128;
		if (!(step % 2 == 0)) {
		} else {
			int i = 90 / 0;
		}
	}

	/**
	 * Rebuilds an exception message: it copies the key and state characters, XORs firstXor into
	 * the first key character and adds stateOffset to the third state character, then for each
	 * position lets CharMixer update both arrays and XORs the encoded character with key[(index +
	 * 3) % 4] and the three static key parts.
	 */
	private static String readString(char firstXor, String keyText, String encodedText, String stateText,
			int stateOffset) {
		int step = opIndex + 59;
		opState = step % 128;
		char[] stateChars = stateText != null ? stateText.toCharArray() : null;
		char[] encoded = null;
		if (encodedText != null) {
			step = opState + 19;
			opIndex = step % 128;
			encoded = encodedText.toCharArray();
			if (step % 2 == 0) {
				int i = 84 / 0;
			}
		}
		char[] key = (keyText != null ? keyText.toCharArray() : null).clone();
		char[] mixState = stateChars.clone();
		key[0] = (char) (firstXor ^ key[0]);
		mixState[2] += (char) stateOffset;
		char[] decoded = new char[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			CharMixer.mix(key, mixState, index);
			decoded[index] = (char) (int) (encoded[index] ^ key[(index + 3) % 4] ^ stringKeyLong ^ stringKeyInt
					^ stringKeyChar);
			step = opState + 1;
			opIndex = step % 128;
		}
		return new String(decoded);
	}

	/**
	 * Returns Object's identity-based hash code and bypasses any override.
	 */
	private int baseHashCode() {
		return super.hashCode();
	}
}
