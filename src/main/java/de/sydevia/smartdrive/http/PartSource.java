/*
 * Supplies a file name, a length, and an input stream that may throw IOException.
 */
package de.sydevia.smartdrive.http;

import java.io.IOException;
import java.io.InputStream;

public interface PartSource {

	public InputStream createInputStream() throws IOException;

	public String getFileName();

	public long getLength();

}
