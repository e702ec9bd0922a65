package com.github.solvavik.nexusdialog.validations;

/**
 * Type of the validators a labeled field may be given. The form only checks the required flag,
 * so a validator carries no behaviour of its own.
 */
public interface InputValidator {
}
