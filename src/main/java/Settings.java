/*
 * Persists game data in MIDP record stores: one-byte boolean flags in a settings store, and a full
 * game snapshot in record 1 of a quick-save or normal save store. All access goes through one
 * shared static RecordStore handle, which openRecordStore opens lazily and closeRecordStore nulls,
 * so each operation opens, works and closes before the next one starts. storeGame writes
 * GameManager and View state as a fixed sequence of bytes and then sets the matching flag, and
 * getGame must read that same sequence in the same order. Failures in either method are rethrown
 * as IllegalArgumentException after the handle is closed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class Settings
{
  /**
   * Counter that supplies the record IDs below: GM_CONT is 1, GM_LOAD is 2 and GM_SOUND is 3,
   * matching the three records a fresh store receives in openRecordStore.
   */
  private static short nextConstant = 1;
  static final short GM_CONT = nextConstant++;
  static final short GM_LOAD = nextConstant++;
  static final short GM_SOUND = nextConstant++;
  /**
   * TRUE and FALSE are offsets into bytes, not flag values: offset 0 stores bytes[0] and offset 1
   * stores bytes[1] as the single record byte.
   */
  private static final int TRUE = 0;
  private static final int FALSE = 1;
  private static final byte[] bytes =
  {
    84, 70
  };
  /**
   * Non-null only between an openRecordStore call and the matching closeRecordStore.
   */
  private static RecordStore recordStore;


  /**
   * A store is opened only when no handle is held; if one is already open, the name is ignored and
   * the open store is used.
   */
  private static void openRecordStore( StringBuffer storeName )
  throws RecordStoreException
  {
    if ( recordStore == null )
    {
      recordStore = RecordStore.openRecordStore( storeName.toString(), true );
    }
    // A new store is seeded with three one-byte FALSE records, so record IDs 1 to 3 exist before
    // setRecord or getRecord touches them.
    if(recordStore.getNumRecords() == 0)
    {
      try
      {
        recordStore.addRecord(bytes, FALSE, 1);
        recordStore.addRecord(bytes, FALSE, 1);
        recordStore.addRecord(bytes, FALSE, 1);
      }
      catch(RecordStoreException rse)
      {
        // The handle is released before the error escapes, so the next call can reopen the store.
        closeRecordStore();
        throw new IllegalArgumentException("openRecordStore has failed: ");
      }
    }
  }


  private static void closeRecordStore()
  throws RecordStoreException
  {
    if ( recordStore != null )
    {
      recordStore.closeRecordStore();
      recordStore = null;
    }
  }


  /**
   * Overwrites the whole record with one byte chosen by value, for example true writes bytes[0],
   * then closes the store.
   */
  public static void setValue( int recordId, boolean value, StringBuffer storeName )
  throws RecordStoreException
  {
    openRecordStore( storeName );
    if ( value )
    {
      recordStore.setRecord( recordId, bytes, TRUE, 1 );
    }
    else
    {
      recordStore.setRecord( recordId, bytes, FALSE, 1 );
    }
    closeRecordStore();
  }


  public static boolean getValue( int recordId, StringBuffer storeName )
  throws RecordStoreException
  {
    openRecordStore( storeName );

    boolean flag = false;

    byte[] data = recordStore.getRecord( recordId );
    // A missing or multi-byte record, such as record 1 of a save store after storeGame, reads as
    // false; only a match with bytes[0] gives true.
    if ( ( data != null ) && ( data.length == 1 ) )
    {
      flag = data[0] == bytes[0];
    }
    closeRecordStore();
    return flag;
  }


  static void storeGame(boolean quickSave, GameManager gm, View v)
  {
    StringBuffer settingsStoreName = new StringBuffer("DUNS");
    StringBuffer saveStoreName;
    if(quickSave)
    {
      saveStoreName = new StringBuffer("DUNQUIK");
    }
    else
    {
      saveStoreName = new StringBuffer("DUNSAVE");
    }
    int sizeAvailable = 0;

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    byte saveData[] = null;

    try
    {
      openRecordStore(saveStoreName);

      // The write order from here must stay identical to the reads in getGame; writeByte keeps
      // only the low eight bits of each value.
      dos.writeByte(gm.status);
      dos.writeByte(gm.gameLevel);
      dos.writeByte(gm.HP);
      dos.writeByte(gm.iDex);
      dos.writeByte(gm.iAtt);
      dos.writeByte(gm.iDef);
      dos.writeByte(gm.iHit);
      dos.writeByte(gm.iRecovery);
      dos.writeByte(gm.compassDirec);

      for(int i = 0; i < GameManager.MAX_INV; i++)
      {
        dos.writeByte(gm.invItem[i]);
      }

      dos.writeByte(gm.xMap);
      dos.writeByte(gm.yMap);
      dos.writeByte(gm.direction);
      for(int i = 0; i < View.MAX_DOORS; i++)
      {
        dos.writeByte(v.doorStatus[i]);
      }

      for(int i = 0; i < View.MAX_MONSTERS; i++)
      {
        dos.writeByte(v.monsterDirec[i]);
        dos.writeByte(v.monsterAction[i]);
        dos.writeByte(v.monsterX[i]);
        dos.writeByte(v.monsterY[i]);
        dos.writeByte(v.monsterHP[i]);
        dos.writeByte(v.monsterRec[i]);
      }

      for(int i = 0; i < View.MAX_SPECIAL; i++)
      {
        dos.writeByte(v.specType[i]);
        dos.writeByte(v.specText[i]);
        // Locked specials save bit 0 of their wall cell; unlocked ones write a zero placeholder,
        // so every special still takes three bytes.
        if(v.specUnlock[i] == 0)
        {
          dos.writeByte(v.mapOne[v.specWallX[i] + (v.specWallY[i] << View.MAP_WIDTH_SHIFT)] & 1);
        }
        else
        {
          dos.writeByte(0);
        }
      }

      for(int i = 0; i < View.MAX_PADS; i++)
      {
        // Pads of type 0, 1 or 4 write a placeholder zero, and other pads save bit 0 of their map
        // cell, one byte per pad either way.
        if(v.padType[i] < 2 || v.padType[i] == 4)
        {
          dos.writeByte(0);
        }
        else
        {
          dos.writeByte(v.mapOne[v.padX[i] + (v.padY[i] << View.MAP_WIDTH_SHIFT)] & 1);
        }
      }

      for(int i = 0; i < View.MAX_ITEMS; i++)
      {
        dos.writeByte(v.itemType[i]);
      }

      for(int i = 0; i < View.MAX_ITEMS; i++)
      {
        dos.writeByte(v.itemX[i]);
      }

      for(int i = 0; i < View.MAX_ITEMS; i++)
      {
        dos.writeByte(v.itemY[i]);
      }

      for(int i = 0; i < v.scrolls.length; i++)
      {
        dos.writeByte(v.scrolls[i]);
      }

      // pack bit 2 of eight consecutive map cells into one byte
      for(int y = 0; y < View.MAP_WIDTH; y++)
      {
        for(int group = 0; group < View.MAP_WIDTH >> 3; group++)
        {
          // Cell 0 of the group lands in bit 7, down to cell 7 in bit 0; for example, bit 2 set
          // only in cells 0 and 7 gives 0x80 + 0x01 = 0x81.
          int packed = (v.mapItem[(group << 3) + 0][y] & 4) << 5;
          packed += (v.mapItem[(group << 3) + 1][y] & 4) << 4;
          packed += (v.mapItem[(group << 3) + 2][y] & 4) << 3;
          packed += (v.mapItem[(group << 3) + 3][y] & 4) << 2;
          packed += (v.mapItem[(group << 3) + 4][y] & 4) << 1;
          packed += v.mapItem[(group << 3) + 5][y] & 4;
          packed += (v.mapItem[(group << 3) + 6][y] & 4) >> 1;
          packed += (v.mapItem[(group << 3) + 7][y] & 4) >> 2;
          dos.writeByte(packed);
        }
      }
      for(int i = 0; i < View.MAX_SECRET; i++)
      {
        dos.writeByte(v.secretFound[i]);
      }
      saveData = bos.toByteArray();
      // Read before the write so the failure message can compare free space with the snapshot
      // size.
      sizeAvailable = recordStore.getSizeAvailable();

      // The whole snapshot replaces record 1, which openRecordStore created as a one-byte record
      // on a fresh store.
      recordStore.setRecord(1, saveData, 0, saveData.length);

      // Closing must come before setValue: openRecordStore reuses any held handle, so otherwise
      // the flag would be written into the save store.
      closeRecordStore();

      dos.close();
      bos.close();

      // The flag and its gm.options slot are set only after the snapshot is stored; quick save
      // uses slot 0 and normal save uses slot 2.
      if(quickSave)
      {
        setValue(GM_CONT, true, settingsStoreName);
        gm.options[0] = true;
      }
      else
      {
        setValue(GM_LOAD, true, settingsStoreName);
        gm.options[2] = true;
      }
    }
    catch(Exception exception)
    {
      try
      {
        // The save store may still be open; the flag goes to the settings store.
        closeRecordStore();
        if(quickSave)
        {
          setValue(GM_CONT, false, settingsStoreName);
        }
        else
        {
          setValue(GM_LOAD, false, settingsStoreName);
        }

      }
      catch(Exception exception1) { }
      // If the failure comes before serialisation finishes, both numbers in the message are 0.
      throw new IllegalArgumentException("Store Failed - mem avail " + sizeAvailable + " : req " + (saveData == null ? 0 : saveData.length));
    }
  }

  /**
   * Reverses storeGame. The character block is always read; a stored status of GM_EOL advances the
   * level and skips the rest, and with fullRestore false the map and monster data are left as they
   * are.
   */
  static void getGame(boolean quickSave, GameManager gm, View v, boolean fullRestore)
  {
    StringBuffer saveStoreName;
    if(quickSave)
    {
      saveStoreName = new StringBuffer("DUNQUIK");
    }
    else
    {
      saveStoreName = new StringBuffer("DUNSAVE");
    }
    ByteArrayInputStream bais = null;
    DataInputStream dis = null;
    try
    {
      openRecordStore(saveStoreName);

      byte[] data = recordStore.getRecord( 1 );

      bais = new ByteArrayInputStream( data );
      dis = new DataInputStream( bais );

      gm.status = dis.readByte();
      gm.gameLevel = dis.readByte();
      gm.HP = dis.readByte();
      gm.iDex = dis.readByte();
      gm.iAtt = dis.readByte();
      gm.iDef = dis.readByte();
      gm.iHit = dis.readByte();
      gm.iRecovery = dis.readByte();
      gm.compassDirec = dis.readByte();

      for(int i = 0; i < GameManager.MAX_INV; i++)
      {
        gm.invItem[i] = dis.readByte();
      }

      // GM_EOL moves on to the next level instead of restoring the map
      if(gm.status == gm.GM_EOL)
      {
        gm.gameLevel++;
      }
      else if(fullRestore)
      {
        // Reached only with fullRestore and a status other than GM_EOL; every remaining read must
        // match storeGame's write order byte for byte.
        gm.xMap = dis.readByte();
        gm.yMap = dis.readByte();
        gm.direction = dis.readByte();

        for(int i = 0; i < View.MAX_DOORS; i++)
        {
          v.doorStatus[i] = dis.readByte();
        }

        for(int i = 0; i < View.MAX_MONSTERS; i++)
        {
          v.monsterDirec[i] = dis.readByte();
          v.monsterAction[i] = dis.readByte();
          v.monsterX[i] = dis.readByte();
          v.monsterY[i] = dis.readByte();
          v.monsterHP[i] = dis.readByte();
          v.monsterRec[i] = dis.readByte();
        }

        for(int i = 0; i < v.mapOne.length; i++)
        {
          v.mapOne[i] &= ~0x40;
        }

        // Living monsters go into mapMonster as their index plus one; a dead monster not at 0,0
        // instead sets bit 1 of mapItem at its position.
        for(int i = 0; i < View.MAX_MONSTERS; i++)
        {
          if(v.monsterHP[i] > 0)
          {
            v.mapMonster[v.monsterX[i]][v.monsterY[i]] = (byte)(i + 1);
          }
          else if(v.monsterX[i] != 0 || v.monsterY[i] != 0)
          {
            v.mapItem[v.monsterX[i]][v.monsterY[i]] |= 2;
          }
        }

        for(int i = 0; i < View.MAX_SPECIAL; i++)
        {
          v.specType[i] = dis.readByte();
          v.specText[i] = dis.readByte();
          // The saved byte replaces only bit 0 of the cell and keeps the other bits; for unlocked
          // specials the placeholder is read and dropped so later reads stay aligned.
          if(v.specUnlock[i] == 0)
          {
            v.mapOne[v.specWallX[i] + (v.specWallY[i] << View.MAP_WIDTH_SHIFT)] = (byte)((v.mapOne[v.specWallX[i] + (v.specWallY[i] << View.MAP_WIDTH_SHIFT)] & ~1) | dis.readByte());
          }
          else
          {
            dis.readByte();
          }
        }

        for(int i = 0; i < View.MAX_PADS; i++)
        {
          if(v.padType[i] < 2 || v.padType[i] == 4)
          {
            dis.readByte();
          }
          else
          {
            v.mapOne[v.padX[i] + (v.padY[i] << View.MAP_WIDTH_SHIFT)] = (byte)((v.mapOne[v.padX[i] + (v.padY[i] << View.MAP_WIDTH_SHIFT)] & ~1) | dis.readByte());
          }
        }

        for(int i = 0; i < View.MAX_ITEMS; i++)
        {
          v.itemType[i] = dis.readByte();
        }

        for(int i = 0; i < View.MAX_ITEMS; i++)
        {
          v.itemX[i] = dis.readByte();
        }

        for(int i = 0; i < View.MAX_ITEMS; i++)
        {
          v.itemY[i] = dis.readByte();
        }

        for(int i = 0; i < v.scrolls.length; i++)
        {
          v.scrolls[i] = dis.readByte();
        }

        // unpack one byte into bit 2 of eight consecutive map cells
        for(int y = 0; y < View.MAP_WIDTH; y++)
        {
          for(int group = 0; group < View.MAP_WIDTH >> 3; group++)
          {
            byte packed = dis.readByte();
            // Bits are only ORed in, so a cell that already has bit 2 keeps it even when the saved
            // bit is 0; for example, 0x81 sets bit 2 in cells 0 and 7 of the group.
            v.mapItem[(group << 3) + 0][y] |= (packed & 0x80) >> 5;
            v.mapItem[(group << 3) + 1][y] |= (packed & 0x40) >> 4;
            v.mapItem[(group << 3) + 2][y] |= (packed & 0x20) >> 3;
            v.mapItem[(group << 3) + 3][y] |= (packed & 0x10) >> 2;
            v.mapItem[(group << 3) + 4][y] |= (packed & 8) >> 1;
            v.mapItem[(group << 3) + 5][y] |= packed & 4;
            v.mapItem[(group << 3) + 6][y] |= (packed & 2) << 1;
            v.mapItem[(group << 3) + 7][y] |= (packed & 1) << 2;
          }

        }

        for(int i = 0; i < View.MAX_SECRET; i++)
        {
          v.secretFound[i] = dis.readByte();
        }

      }
      closeRecordStore();

      dis.close();
      bais.close();
    }
    catch(Exception exception)
    {
      try
      {
        closeRecordStore();
      }
      catch(Exception exception1) { }
      // Any failure, including a record too short for the expected reads (readByte then throws
      // EOFException), ends here after the handle is released.
      throw new IllegalArgumentException("Load failed");
    }
  }

  /**
   * Private constructor: the class is used only through its static methods.
   */
  private Settings()
  {
  }
}
