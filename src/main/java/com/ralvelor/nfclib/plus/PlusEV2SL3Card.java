package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;

final class PlusEV2SL3Card extends PlusCardHelper implements IPlusEV2SL3 {

	/**
      * <code>PlusEV2SL3Card</code> constructor.
      * Initialize the Card Instance with the custom modules.
      * @param customModules the custom modules of the card
      */
	PlusEV2SL3Card(CustomModules customModules) {
		super(customModules);
		ev1Mode = false;
     }

	@Override
	public final void restore(boolean keyCipheredOption, int diversifyVersion) {
		super.restore(keyCipheredOption, diversifyVersion);
	}
}
