package com.ralvelor.nfclib.crypto;

/**
 * This class implements the Blowfish encryption algorithm.
 */
public class Blowfish {
	
	
	public static void process(int l, int r, boolean dec, int rounds, int[] sub_key, int[][] s_boxes, int out[]) {

		if (!dec) {
			reverseArray(sub_key);

		}
		// Apply the requested number of Feistel rounds
		for (int i = 0; i < rounds; i++) {
			// applies XOR with the round key to the left block
			l ^= sub_key[i];

			// substitution step and applies XOR with right block
			int temp = s_boxes[0][(l >>> 24)] + s_boxes[1][((l >>> 16) & 0xff)];
			r ^= (temp ^ s_boxes[2][((l >>> 8) & 0xff)]) + s_boxes[3][(l & 0xff)];

			// swap plain text halves
			int temp2 = l;
			l = r;
			r = temp2;
		}

		// XOR with the last two sub keys
		l = l ^ sub_key[sub_key.length - 2];
		r = r ^ sub_key[sub_key.length - 1];
		
		if (!dec) {
			reverseArray(sub_key);
		}

		out[0] = r;
		out[1] = l;
	}

	private static void reverseArray(int[] sub_key) {
		int temp;
		for (int j = 0; j < (sub_key.length / 2); j++) {
			temp = sub_key[j];
			sub_key[j] = sub_key[sub_key.length - j - 1];
			sub_key[sub_key.length - j - 1] = temp;
		}

	}
	

}
