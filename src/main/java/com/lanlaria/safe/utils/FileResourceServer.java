/*
 * Reads files below the "themes" directory of a root directory and keeps their bytes in a static
 * table keyed by the requested name, so a later fetch of the same name returns the stored array
 * without reading the disk again. The root directory is static too: building a new instance
 * changes it for every instance, while entries cached under the earlier root stay in the table.
 */
package com.lanlaria.safe.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.Hashtable;

/**
 * Obtains resources from the file system.  Provides system wide caching for performance.
 */
public class FileResourceServer
{
   private static Hashtable cache = new Hashtable();
   private static String m_rootDir;

   public FileResourceServer(String rootdir)
   {
      m_rootDir = rootdir;
   }

   public byte[] fetch(String filename) throws Exception
   {
      if (!cache.containsKey(filename))
      {
         Path base = new File(m_rootDir + "/themes/").getAbsoluteFile().toPath().normalize();
         Path target = new File(m_rootDir + "/themes/" + filename).getAbsoluteFile().toPath().normalize();
         // After normalization, ".." segments are resolved, so a name such as "../x" lands outside
         // base and is rejected; the themes directory itself is rejected as well.
         if (!target.startsWith(base) || target.equals(base))
         {
            throw new FileNotFoundException(filename);
         }
         try (BufferedInputStream bif = new BufferedInputStream(new FileInputStream(target.toFile())))
         {
         byte[] buf = new byte[0];
         byte[] chunk = new byte[1024];
         int len = 0;
         // The array grows by copying on each chunk; a 2500-byte file passes through lengths 1024,
         // 2048 and 2500.
         while ( (len = bif.read(chunk, 0, 1024)) != -1)
         {
            byte[] grown = new byte[buf.length + len];
            System.arraycopy(buf, 0, grown, 0, buf.length);
            System.arraycopy(chunk, 0, grown, buf.length, len);
            buf = grown;
         }
         // An entry is cached only after a complete read, so a failed read leaves no entry and is
         // tried again next time.
         cache.put(filename, buf);
         }
      }
      return (byte[])cache.get(filename);
   }
}
