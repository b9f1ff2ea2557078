package com.dorrotor.license;

/**
 * Marks the classes that may read the licence data (SecureVector, JintegraHelpers).
 */
interface Checkable
{
}
