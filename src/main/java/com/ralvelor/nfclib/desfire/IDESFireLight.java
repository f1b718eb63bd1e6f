package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.ICard;

/**
 * Public interface of the DESFire Light card.
 */
public interface IDESFireLight extends ICard {
}
