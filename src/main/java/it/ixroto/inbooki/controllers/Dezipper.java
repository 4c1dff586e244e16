package it.ixroto.inbooki.controllers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a downloaded book archive. Every entry is written under the location directory with
 * its path inside the archive, so "images/a.png" becomes location/images/a.png. The location
 * directory, directory entries and the parents of nested files are created as needed. The
 * archive itself is left in place; the callers delete it.
 */
public class Dezipper {

	private String zipFile;
	private String location;

	/**
	 * @param zipFile the path of the archive
	 * @param location the directory to extract into
	 */
	public Dezipper(String zipFile, String location) {
		this.zipFile = zipFile;
		this.location = location;
		dirChecker("");
	}

	public void unzip() throws IOException {
		ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry ze = null;
			byte[] buffer = new byte[8192];
			while ((ze = zin.getNextEntry()) != null) {
				if (ze.isDirectory()) {
					dirChecker(ze.getName());
				} else {
					File out = new File(location, ze.getName());
					// Nested entries may come without their directory entry.
					File parent = out.getParentFile();
					if (parent != null && !parent.isDirectory()) {
						parent.mkdirs();
					}
					BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(out));
					int count;
					while ((count = zin.read(buffer)) != -1) {
						fout.write(buffer, 0, count);
					}
					fout.close();
				}
				zin.closeEntry();
			}
		} finally {
			zin.close();
		}
	}

	private void dirChecker(String dir) {
		File f = new File(location, dir);
		if (!f.isDirectory()) {
			f.mkdirs();
		}
	}
}
