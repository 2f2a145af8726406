/*
 * Declares an empty class with no fields or methods.
 */
package br.com.midenor.easypayment.data.domain.response.terminal;

public class GenericResponse{

	}
