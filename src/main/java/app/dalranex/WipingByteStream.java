package app.dalranex;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** Zeroes its buffer when closed. */
public final class WipingByteStream extends ByteArrayOutputStream {
  @Override
  public void close() {
    Arrays.fill(buf, (byte) 0);
    reset();
  }
}
