/*
 * Contract for the per-session cipher that an Authenticator returns, implemented by
 * CrcSessionCipher. The wide throws clauses allow implementations that do GATT or transport work,
 * whereas CrcSessionCipher declares only padding, block-size and, on decrypt, CryptoException
 * failures.
 */
package auth;

import crypto.CryptoException;

import gatt.AttributeNotFoundException;
import gatt.GattException;
import gatt.GattStatusException;
import gatt.MissingPropertiesException;

import security.AuthenticationException;

import transport.TransportException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public interface SessionCipher {
    byte[] encrypt(byte[] block) throws InterruptedException, BadPaddingException, IllegalBlockSizeException, GattStatusException, AttributeNotFoundException, GattException, MissingPropertiesException, AuthenticationException, TransportException;
    byte[] decrypt(byte[] block) throws InterruptedException, BadPaddingException, IllegalBlockSizeException, GattStatusException, AttributeNotFoundException, GattException, MissingPropertiesException, AuthenticationException, CryptoException, TransportException;
}
