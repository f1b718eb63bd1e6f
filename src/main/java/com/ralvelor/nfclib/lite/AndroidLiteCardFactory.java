/*
 * Supplies lite card objects for Android NFC tags. MIFAREClassic and MIFAREClassicEV1 are wrapped
 * in ClassicLiteAdapter around cards that ClassicFactory builds from the stored tag, and
 * LiteCardFactory handles every other type. getInstance must receive a tag before getLiteCard is
 * called.
 */
package com.ralvelor.nfclib.lite;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.classic.ClassicFactory;
import com.ralvelor.nfclib.interfaces.ICardLite;

/**
 * The class in an implementation of {@link LiteCardFactory} which is specific to android platform.
 *
 */
public class AndroidLiteCardFactory extends LiteCardFactory {
    private static AndroidLiteCardFactory instance = null;
    /**
     * Shared by all callers and replaced on every getInstance call, so getLiteCard uses the tag
     * from the most recent call.
     */
    private static Tag tag = null;

    AndroidLiteCardFactory() {
    }

    public static AndroidLiteCardFactory getInstance(Tag storedTag) {
        if (instance == null) {
            instance = new AndroidLiteCardFactory();
        }
        tag = storedTag;
        return instance;
    }

    @Override
    public ICardLite getLiteCard(CustomModules cm, CardType cardType) {
        ClassicFactory cf = ClassicFactory.getInstance();
        switch (cardType) {
            case MIFAREClassic:
                // MifareClassic.get returns null when the tag does not support that technology.
                return new ClassicLiteAdapter(cf.getClassic(MifareClassic.get(tag)));
            case MIFAREClassicEV1:
                return new ClassicLiteAdapter(cf.getClassicEV1(MifareClassic.get(tag)));
            default:
                return super.getLiteCard(cm, cardType);
        }
    }
}
