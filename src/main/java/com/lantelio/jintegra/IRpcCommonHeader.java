package com.lantelio.jintegra;

/**
 * The constants of the DCE RPC connection-oriented protocol (packet types, header
 * length and version, PFC flags), read by index.
 */
interface IRpcCommonHeader
{
    /**
     * The constant at index; an unknown index throws IllegalArgumentException.
     */
    int getValue(int index);
}
