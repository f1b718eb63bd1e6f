package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;

final class PlusEV2SL0Card extends PlusEV1SL0Impl implements IPlusEV2SL0 {

	/**
      * <code>PlusEV2SL0Card</code> constructor.
      * Initialize the Card Instance with the custom modules.
      * @param customModules the custom modules of the card
      */
	PlusEV2SL0Card(CustomModules customModules) {
		super(customModules);
     }

	@Override
	public final CardType getType() {
		return CardType.PlusEV2SL0;
	}

	@Override
	public final void restore(boolean keyCipheredOption, int diversifyVersion) {
		super.restore(keyCipheredOption, diversifyVersion);
	}
}
