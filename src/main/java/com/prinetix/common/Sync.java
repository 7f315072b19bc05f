/*
 * Watches every file in one directory through FileChanged.monitor and, whenever a file's SHA-512
 * checksum differs from the last one seen, copies it into the other directory and notifies the
 * ISync callback. setDelay and setInterval must be called before twoDirectories, since each watch
 * receives their values when it starts.
 */
package com.prinetix.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.tinylog.Logger;

public final class Sync
{
  private ISync sync;
  private long delay = 20000;
  private long interval = 250;
  /**
   * Last checksum recorded by any watch, shared by all watched files; a watch copies its file when
   * the new checksum differs from this value.
   */
  private String fileHash = "";


  public Sync setInterval(final long interval)
  {
    this.interval = interval;
    return this;
  }

  public Sync setDelay(final long delay)
  {
    this.delay = delay;
    return this;
  }

  
  /**
   * Sync Two Directories - Ensures that the source has and maintains 
   * the files found in the target at the instance of startup
   */

  public void twoDirectories(final String sourceDirectory, final String targetDirectory,
		  final String filenameFilter, final ISync sync)
  {
    this.sync = sync;
    
    // two directories setup
    final Path targetPath = Paths.get(targetDirectory);
    if (!Files.exists(targetPath))
    {
      return;
    }

    if (filenameFilter != null)
    {
      final DirectoryStream.Filter<Path> filter =
    		  file -> file.toString().endsWith(filenameFilter);

      try (final DirectoryStream<Path> stream = Files.newDirectoryStream(targetPath, filter))
      {
        for (final Path path : stream)
        {
          if (!Files.isDirectory(path))
          {
            monitorFileChanges(path, sourceDirectory);
          }
        }       
      }
      catch (final IOException e)
      {
        ExceptionCause.log(e);
      }
    }
    else
    {
      try (DirectoryStream<Path> stream = Files.newDirectoryStream(targetPath))
      {
        for (final Path path : stream)
        {
          if (!Files.isDirectory(path))
          {
            monitorFileChanges(path, sourceDirectory);
          }
        }
      }
      catch (final IOException e)
      {
        ExceptionCause.log(e);
      }
    }
  }

  /**
   * sourcePath is the file being watched and targetDirectory is where its copies go;
   * twoDirectories passes a file from its targetDirectory and its sourceDirectory argument here.
   */
  private void monitorFileChanges(final Path sourcePath, final String targetDirectory) 
  {
    FileChanged.monitor(sourcePath.toString(), delay, interval, (filename, timeDiff, fileHash) ->
    {
      final Path absolutePath = Paths.get(filename);
      final Path sourceFilename;

      if (Files.exists(absolutePath))
      {
        try
        {
          final String latestFileHash = FileHash.SHA512.checksum(new File(absolutePath.toString()));
          if (!this.fileHash.equals(latestFileHash))
          {
          this.fileHash = FileHash.SHA512.checksum(new File(absolutePath.toString()));
            sourceFilename = absolutePath.getFileName();
            
            // The copy keeps the file name and overwrites an existing file; for example a.cfg is
            // written to targetDirectory plus Constants.FS plus a.cfg.
            Files.copy(absolutePath, Paths.get(targetDirectory + Constants.FS + sourceFilename),
                StandardCopyOption.REPLACE_EXISTING);
            Logger.debug("Sync File copied {} has changed {}", filename, timeDiff);

            // The event carries the hash argument the monitor supplied, not the checksum computed
            // above.
            sync.fireChangedFileEvent(filename, timeDiff, fileHash);
          }
          else
          {
            this.fileHash = latestFileHash;
          }               
        }
        catch (final IOException e)
        {
          ExceptionCause.log(e);
        }
      }
    });
  }

}
