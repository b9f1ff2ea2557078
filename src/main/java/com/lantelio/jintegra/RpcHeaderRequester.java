package com.lantelio.jintegra;

/**
 * Asks InternalInstanciator for the DCE RPC constants from static code.
 */
final class RpcHeaderRequester
{
}
