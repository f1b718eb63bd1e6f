/*
 * Models the EV2 kind of Plus card in SL1. It keeps the EV1 SL1 behavior of its parent. Proximity
 * check, ISO select, ISO external authentication and reader lookup are forwarded to a
 * PlusEV2SL3Card that is built from the same modules. getType reports PlusEV2SL1.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;

final class PlusEV2SL1Card extends PlusEV1SL1Wrapper implements IPlusEV2SL1{

    /**
     * Set by both constructors, so it is non-null after construction.
     */
    private PlusEV2SL3Card AndroidApduHandler = null;

    public PlusEV2SL1Card(CustomModules modules){
        super(modules);
        AndroidApduHandler  =  new PlusEV2SL3Card(modules);
    }

    /**
     * Passes the given classic-card object to the parent, while the delegate is still a new
     * PlusEV2SL3Card.
     */
    public PlusEV2SL1Card(CustomModules modules, IMFClassic mfClassic){
        super(modules,mfClassic);
        AndroidApduHandler  =  new PlusEV2SL3Card(modules);
    }

    @Override
    public final void proximityCheck(IKeyData keyData,int timeOut){
        AndroidApduHandler.proximityCheck(keyData,timeOut);
    }


    @Override
    public final void isoSelect(byte[] parentPath,IKeyData keyData){
        AndroidApduHandler.isoSelect(parentPath,keyData);
    }


    @Override
    public final void isoExternalAuthenticate(IKeyData keyData){
        AndroidApduHandler.isoExternalAuthenticate(keyData);
    }


    /**
     * The reader comes from the delegate, not from the parent class.
     */
    @Override
    public final IReader getReader(){
        return AndroidApduHandler.getReader();
    }



    @Override
    public final CardType getType() {
        return CardType.PlusEV2SL1;
    }

}
