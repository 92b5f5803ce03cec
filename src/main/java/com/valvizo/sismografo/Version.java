/*
 * Plain holder pairing a package name string with a version string.
 */
package com.valvizo.sismografo;

public class Version
{
    public String pkgname,vers;
}
