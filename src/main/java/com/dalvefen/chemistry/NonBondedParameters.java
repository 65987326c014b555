/*
 * Holds the three per-atom values, Rvdw, charge and epsilon, that InteractionsEngine combines
 * pairwise.
 */
package com.dalvefen.chemistry;

public class NonBondedParameters
{
	public double Rvdw;
	public double charge;
	public double epsilon;
}
