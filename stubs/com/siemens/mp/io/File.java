// Stand-in for the Siemens phone file API (com.siemens.mp.io.File), which no registry serves.
// It reads real files; names resolve against the folder in the system property
// "siemens.file.root", this machine's working folder by default. Only regular files exist.
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

public class File {
  private static final Hashtable open = new Hashtable();
  private static int lastDescriptor = 0;

  private static java.io.File resolve(String name) {
    String root = System.getProperty("siemens.file.root");
    return new java.io.File(root == null ? "." : root, name);
  }

  public static int exists(String name) {
    return resolve(name).isFile() ? 0 : -1;
  }

  public int open(String name) throws IOException {
    RandomAccessFile file = new RandomAccessFile(resolve(name), "r");
    synchronized (open) {
      open.put(Integer.valueOf(++lastDescriptor), file);
      return lastDescriptor;
    }
  }

  private static RandomAccessFile get(int fd) throws IOException {
    RandomAccessFile file = (RandomAccessFile) open.get(Integer.valueOf(fd));
    if (file == null) {
      throw new IOException("bad descriptor " + fd);
    }
    return file;
  }

  public int length(int fd) throws IOException {
    return (int) get(fd).length();
  }

  public int read(int fd, byte[] buf, int off, int len) throws IOException {
    RandomAccessFile file = get(fd);
    int total = 0;
    while (total < len) {
      int n = file.read(buf, off + total, len - total);
      if (n < 0) {
        break;
      }
      total += n;
    }
    return total;
  }

  public void close(int fd) throws IOException {
    get(fd).close();
    open.remove(Integer.valueOf(fd));
  }
}
