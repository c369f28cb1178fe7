/*
 * Shadows that run android.net.LocalSocket over JDK Unix domain sockets and make SystemClock.sleep
 * really block. Each address name maps to a file in one temp folder made lazily per JVM. bind
 * opens a server channel on that file, connect opens a client channel to it, and accept puts the
 * server's next connection into the shadow of the impl it is passed. The streams then read and
 * write that channel, so I/O only works after connect or accept.
 */
package com.tencent.vmp;

import android.net.LocalSocketAddress;
import android.os.SystemClock;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * What Robolectric lacks to play the device here: Android's local sockets (they have no native
 * side under Robolectric; these carry them on the JDK's Unix domain sockets, one folder per JVM),
 * and a SystemClock.sleep that waits, as the device's does.
 */
public final class LocalSockets {
    /**
     * Created on first use and shared by all sockets; the lock on path guards it.
     */
    private static Path folder;

    private static synchronized Path path(LocalSocketAddress address) throws IOException {
        if (folder == null) {
            folder = Files.createTempDirectory("localsockets");
            folder.toFile().deleteOnExit();
        }
        // Only getName() matters; the address namespace is not used.
        return folder.resolve(address.getName());
    }

    @Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
    public static class ShadowLocalSocketImpl {
        /**
         * Volatile because accept sets it on another impl's shadow, which other threads then read
         * and write through.
         */
        private volatile SocketChannel channel;
        private ServerSocketChannel server;
        private Path bound;

        /**
         * Nothing to prepare here: a channel only appears through connect or accept.
         */
        @Implementation
        protected void create(int sockType) {
        }

        @Implementation
        protected void connect(LocalSocketAddress address, int timeout) throws IOException {
            SocketChannel opened = SocketChannel.open(StandardProtocolFamily.UNIX);
            try {
                // On failure the new channel is closed and channel stays null, so later I/O throws
                // not connected.
                opened.connect(UnixDomainSocketAddress.of(path(address)));
            } catch (IOException e) {
                opened.close();
                throw e;
            }
            channel = opened;
        }

        @Implementation
        protected void bind(LocalSocketAddress address) throws IOException {
            server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
            bound = path(address);
            server.bind(UnixDomainSocketAddress.of(bound));
        }

        /**
         * ServerSocketChannel.bind already listens, so the backlog is ignored.
         */
        @Implementation
        protected void listen(int backlog) {
        }

        @Implementation
        protected void accept(@ClassName("android.net.LocalSocketImpl") Object accepted) throws IOException {
            // accepted is the new socket's impl and gets the connection, while this impl keeps
            // listening; this blocks until a client connects.
            ShadowLocalSocketImpl shadow = Shadow.extract(accepted);
            shadow.channel = server.accept();
        }

        @Implementation
        protected InputStream getInputStream() {
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    // Masking to 0..255 keeps a 0xff byte from being taken for end of stream.
                    return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return connected().read(ByteBuffer.wrap(b, off, len));
                }
            };
        }

        @Implementation
        protected OutputStream getOutputStream() {
            return new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                    // A channel write may send only part of the buffer, so this loops until every
                    // byte is written.
                    while (buffer.hasRemaining()) {
                        connected().write(buffer);
                    }
                }
            };
        }

        @Implementation
        protected void close() throws IOException {
            if (channel != null) {
                channel.close();
            }
            if (server != null) {
                server.close();
                // Only the bound side deletes the socket file, so the same name can be bound again
                // later.
                Files.deleteIfExists(bound);
            }
        }

        @Implementation
        protected Object getOption(int optID) {
            // Every option reads as 0, and setOption keeps nothing.
            return 0;
        }

        @Implementation
        protected void setOption(int optID, Object value) {
        }

        private SocketChannel connected() throws IOException {
            if (channel == null) {
                throw new IOException("not connected");
            }
            return channel;
        }
    }

    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class ShadowWaitingSystemClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            // Blocks the thread for real time instead of advancing Robolectric's paused clock.
            long end = System.nanoTime() + millis * 1_000_000L;
            boolean interrupted = false;
            // left is recomputed after each wake, so an interrupt 30 ms into a 100 ms sleep leaves
            // about 70 ms more to sleep; a millis of 0 or less doesn't wait at all.
            for (long left = millis; left > 0; left = (end - System.nanoTime()) / 1_000_000L) {
                try {
                    Thread.sleep(left);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                // The interrupt is restored only after the full wait, as Android's
                // SystemClock.sleep does.
                Thread.currentThread().interrupt();
            }
        }
    }
}
