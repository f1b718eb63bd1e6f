/*
 * Adds to IICode multi-block reads, block security status and inventory reads; block positions are
 * bytes except in getMultipleBlockSecurityStatus, which takes ints.
 */
package com.ralvelor.nfclib.icode;

/**
 * Interface which contains APIs for ICODE SLI tag.
 */
public interface IICodeSLI extends IICode {
    byte[] readMultipleBlocks(byte flags, byte fromBlock, byte totalBlocksToRead);

    byte[] getMultipleBlockSecurityStatus(byte flags, int fromBlock, int totalBlocksToRead);

    byte[] inventoryRead(byte flags, byte afi, byte maskLength, byte[] maskValue, byte firstBlock, byte numOfBlocks);

    byte[] fastInventoryRead(byte flags, byte afi, byte maskLength, byte[] maskValue, byte firstBlock, byte numOfBlocks);
}
