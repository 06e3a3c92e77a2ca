import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class Settings
{
  private static short nextConstant = 1;
  static final short GM_CONT = nextConstant++;
  static final short GM_LOAD = nextConstant++;
  static final short GM_SOUND = nextConstant++;
  private static final int TRUE = 0;
  private static final int FALSE = 1;
  private static final byte[] bytes =
  {
    84, 70
  };
  private static RecordStore recordStore;


  private static void openRecordStore( StringBuffer storeName )
  throws RecordStoreException
  {
    if ( recordStore == null )
    {
      recordStore = RecordStore.openRecordStore( storeName.toString(), true );
    }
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


  public static void setValue( int k, boolean value, StringBuffer storeName )
  throws RecordStoreException
  {
    openRecordStore( storeName );
    if ( value )
    {
      recordStore.setRecord( k, bytes, TRUE, 1 );
    }
    else
    {
      recordStore.setRecord( k, bytes, FALSE, 1 );
    }
    closeRecordStore();
  }


  public static boolean getValue( int k, StringBuffer storeName )
  throws RecordStoreException
  {
    openRecordStore( storeName );

    boolean flag = false;

    byte[] data = recordStore.getRecord( k );
    if ( ( data != null ) && ( data.length == 1 ) )
    {
      flag = data[0] == bytes[0];
    }
    closeRecordStore();
    return flag;
  }


  static void storeGame(boolean quickSave, GameManager gm, View v)
  {
    StringBuffer buf2 = new StringBuffer("DUNS");
    StringBuffer buf3;
    if(quickSave)
    {
      buf3 = new StringBuffer("DUNQUIK");
    }
    else
    {
      buf3 = new StringBuffer("DUNSAVE");
    }
    int i = 0;

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    byte saveData[] = null;

    try
    {
      openRecordStore(buf3);

      dos.writeByte((byte)gm.status);
      dos.writeByte(gm.gameLevel);
      dos.writeByte((byte)gm.HP);
      dos.writeByte((byte)gm.iDex);
      dos.writeByte((byte)gm.iAtt);
      dos.writeByte((byte)gm.iDef);
      dos.writeByte((byte)gm.iHit);
      dos.writeByte((byte)gm.iRecovery);
      dos.writeByte((byte)gm.compassDirec);

      for(int j = 0; j < 16; j++)
      {
        dos.writeByte(gm.invItem[j]);
      }

      dos.writeByte((byte)gm.xMap);
      dos.writeByte((byte)gm.yMap);
      dos.writeByte((byte)gm.direction);
      for(int k = 0; k < 32; k++)
      {
        dos.writeByte(v.doorStatus[k]);
      }

      for(int j = 0; j < 16; j++)
      {
        dos.writeByte(v.monsterDirec[j]);
        dos.writeByte(v.monsterAction[j]);
        dos.writeByte(v.monsterX[j]);
        dos.writeByte(v.monsterY[j]);
        dos.writeByte(v.monsterHP[j]);
        dos.writeByte(v.monsterRec[j]);
      }

      for(int l = 0; l < 16; l++)
      {
        dos.writeByte(v.specType[l]);
        dos.writeByte(v.specText[l]);
        if(v.specUnlock[l] == 0)
        {
          dos.writeByte((byte)(v.mapOne[v.specWallX[l] + (v.specWallY[l] << 5)] & 1));
        }
        else
        {
          dos.writeByte(0);
        }
      }

      for(int l = 0; l < 16; l++)
      {
        if(v.padType[l] < 2 || v.padType[l] == 4)
        {
          dos.writeByte(0);
        }
        else
        {
          dos.writeByte((byte)(v.mapOne[v.padX[l] + (v.padY[l] << 5)] & 1));
        }
      }

      for(int i1 = 0; i1 < 48; i1++)
      {
        dos.writeByte(v.itemType[i1]);
      }

      for(int j1 = 0; j1 < 48; j1++)
      {
        dos.writeByte(v.itemX[j1]);
      }

      for(int k1 = 0; k1 < 48; k1++)
      {
        dos.writeByte(v.itemY[k1]);
      }

      for(int k1 = 0; k1 < v.scrolls.length; k1++)
      {
        dos.writeByte(v.scrolls[k1]);
      }

      // pack bit 2 of eight consecutive map cells into one byte
      for(int l1 = 0; l1 < 32; l1++)
      {
        for(int i2 = 0; i2 < 32 >> 3; i2++)
        {
          int packed = (v.mapItem[(i2 << 3) + 0][l1] & 4) << 5;
          packed += (v.mapItem[(i2 << 3) + 1][l1] & 4) << 4;
          packed += (v.mapItem[(i2 << 3) + 2][l1] & 4) << 3;
          packed += (v.mapItem[(i2 << 3) + 3][l1] & 4) << 2;
          packed += (v.mapItem[(i2 << 3) + 4][l1] & 4) << 1;
          packed += v.mapItem[(i2 << 3) + 5][l1] & 4;
          packed += (v.mapItem[(i2 << 3) + 6][l1] & 4) >> 1;
          packed += (v.mapItem[(i2 << 3) + 7][l1] & 4) >> 2;
          dos.writeByte(packed);
        }
      }
      for(int k2 = 0; k2 < 5; k2++)
      {
        dos.writeByte(v.secretFound[k2]);
      }
      saveData = bos.toByteArray();
      i = (int)recordStore.getSizeAvailable();

      recordStore.setRecord(1, saveData, 0, saveData.length);

      closeRecordStore();

      dos.close();
      bos.close();

      if(quickSave)
      {
        setValue(GM_CONT, true, buf2);
        gm.options[0] = true;
      }
      else
      {
        setValue(GM_LOAD, true, buf2);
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
          setValue(GM_CONT, false, buf2);
        }
        else
        {
          setValue(GM_LOAD, false, buf2);
        }

      }
      catch(Exception exception1) { }
      StringBuffer buf4 = new StringBuffer("");
      buf4.append(i);
      StringBuffer buf5 = new StringBuffer("");
      buf5.append(saveData == null ? 0 : saveData.length);
      throw new IllegalArgumentException("Store Failed - mem avail " + buf4.toString() + " : req " + buf5.toString());
    }
  }

  static void getGame(boolean quickSave, GameManager gm, View v, boolean fullRestore)
  {
    StringBuffer buf3;
    if(quickSave)
    {
      buf3 = new StringBuffer("DUNQUIK");
    }
    else
    {
      buf3 = new StringBuffer("DUNSAVE");
    }
    ByteArrayInputStream bais = null;
    DataInputStream dis = null;
    try
    {
      openRecordStore(buf3);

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

      for(int i = 0; i < 16; i++)
      {
        gm.invItem[i] = dis.readByte();
      }

      // status 6 moves on to the next level instead of restoring the map
      if(gm.status == 6)
      {
        gm.gameLevel++;
      }
      else if(fullRestore)
      {
        gm.xMap = dis.readByte();
        gm.yMap = dis.readByte();
        gm.direction = dis.readByte();

        for(int j = 0; j < 32; j++)
        {
          v.doorStatus[j] = dis.readByte();
        }

        for(int k = 0; k < 16; k++)
        {
          v.monsterDirec[k] = dis.readByte();
          v.monsterAction[k] = dis.readByte();
          v.monsterX[k] = dis.readByte();
          v.monsterY[k] = dis.readByte();
          v.monsterHP[k] = dis.readByte();
          v.monsterRec[k] = dis.readByte();
        }

        for(int l = 0; l < v.mapOne.length; l++)
        {
          v.mapOne[l] &= 0xffffffbf;
        }

        for(int l = 0; l < 16; l++)
        {
          if(v.monsterHP[l] > 0)
          {
            v.mapMonster[v.monsterX[l]][v.monsterY[l]] = (byte)(l + 1);
          }
          else if(v.monsterX[l] != 0 || v.monsterY[l] != 0)
          {
            v.mapItem[v.monsterX[l]][v.monsterY[l]] |= 2;
          }
        }

        for(int i1 = 0; i1 < 16; i1++)
        {
          v.specType[i1] = dis.readByte();
          v.specText[i1] = dis.readByte();
          if(v.specUnlock[i1] == 0)
          {
            v.mapOne[v.specWallX[i1] + (v.specWallY[i1] << 5)] = (byte)((v.mapOne[v.specWallX[i1] + (v.specWallY[i1] << 5)] & 0xfffffffe) | dis.readByte());
          }
          else
          {
            dis.readByte();
          }
        }

        for(int j1 = 0; j1 < 16; j1++)
        {
          if(v.padType[j1] < 2 || v.padType[j1] == 4)
          {
            dis.readByte();
          }
          else
          {
            v.mapOne[v.padX[j1] + (v.padY[j1] << 5)] = (byte)((v.mapOne[v.padX[j1] + (v.padY[j1] << 5)] & 0xfffffffe) | dis.readByte());
          }
        }

        for(int k1 = 0; k1 < 48; k1++)
        {
          v.itemType[k1] = dis.readByte();
        }

        for(int l1 = 0; l1 < 48; l1++)
        {
          v.itemX[l1] = dis.readByte();
        }

        for(int i2 = 0; i2 < 48; i2++)
        {
          v.itemY[i2] = dis.readByte();
        }

        for(int i2 = 0; i2 < v.scrolls.length; i2++)
        {
          v.scrolls[i2] = dis.readByte();
        }

        // unpack one byte into bit 2 of eight consecutive map cells
        for(int j2 = 0; j2 < 32; j2++)
        {
          for(int k2 = 0; k2 < 32 >> 3; k2++)
          {
            byte packed = dis.readByte();
            v.mapItem[(k2 << 3) + 0][j2] |= (byte)((packed & 0x80) >> 5);
            v.mapItem[(k2 << 3) + 1][j2] |= (byte)((packed & 0x40) >> 4);
            v.mapItem[(k2 << 3) + 2][j2] |= (byte)((packed & 0x20) >> 3);
            v.mapItem[(k2 << 3) + 3][j2] |= (byte)((packed & 0x10) >> 2);
            v.mapItem[(k2 << 3) + 4][j2] |= (byte)((packed & 8) >> 1);
            v.mapItem[(k2 << 3) + 5][j2] |= (byte)(packed & 4);
            v.mapItem[(k2 << 3) + 6][j2] |= (byte)((packed & 2) << 1);
            v.mapItem[(k2 << 3) + 7][j2] |= (byte)((packed & 1) << 2);
          }

        }

        for(int k2 = 0; k2 < 5; k2++)
        {
          v.secretFound[k2] = dis.readByte();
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
      throw new IllegalArgumentException("Load failed");
    }
  }

  private Settings()
  {
  }
}
