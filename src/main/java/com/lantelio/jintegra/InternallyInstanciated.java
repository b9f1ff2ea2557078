package com.lantelio.jintegra;

/**
 * Marks a class that reads the DCE RPC constants through InternalInstanciator.
 */
interface InternallyInstanciated
{
}
