/*
 * Plain holder of three package-visible long fields, each starting at zero, with no behaviour of
 * its own.
 */
package de.lantator.reactmath;

public class SynchronizeBundle 
{
	long uur = 0;
	long cur = 0;
	long rrr = 0;
}
