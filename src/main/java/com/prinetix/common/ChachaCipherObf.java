/*
 * Supplies the ChaCha20 key algorithm name and the full cipher transformation as new char arrays
 * on each call, which ChachaCipher turns into Strings for its key specs and Cipher.getInstance.
 */
package com.prinetix.common;

/**
 * <b>Obfuscate following values from text-editor -</b><br>
 * <ol>
 * <li>ChachaAlgorithm
 * <li>ChachaPadding
 * </ol>
 *
 */
public final class ChachaCipherObf {

	/**
	 * Throws even when reached by reflection, so the class is used only through its static
	 * methods.
	 */
	private ChachaCipherObf() {
		throw new IllegalStateException(this.getClass().getName());
	}

	public static char[] ChachaAlgorithm() {
		return new char[] { 'C', 'h', 'a', 'C', 'h', 'a', '2', '0' };
	}

	public static char[] ChachaPadding() {
		return new char[] { 'C', 'h', 'a', 'C', 'h', 'a', '2', '0', '-', 'P', 'o', 'l', 'y', '1', '3', '0', '5', '/',
				'N', 'o', 'n', 'e', '/', 'N', 'o', 'P', 'a', 'd', 'd', 'i', 'n', 'g' };
	}

}
