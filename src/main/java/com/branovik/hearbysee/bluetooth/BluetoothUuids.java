/*
 * Holds the UUIDs used to open the RFCOMM channels and the byte markers that bracket each framed
 * packet SppClientImpl sends on the uplink channel.
 */
package com.branovik.hearbysee.bluetooth;

import java.util.UUID;

public class BluetoothUuids {

    public static final UUID DATA_STATE_UUID = UUID.fromString("6caee15b-cf0d-4bc7-ade7-6b0833097219");
    public static final UUID SERVICE_UUID_B = UUID.fromString("e9fd298c-5a58-427a-a0bf-41d59447e0a4");
    public static final UUID DATA_UL_STATE_UUID = UUID.fromString("26f61652-09f9-4cfe-9f00-06d6bda02c0f");
    public static final UUID SERVICE_UUID_D = UUID.fromString("8e4e47f6-d149-463a-9d45-e8ff15c82b68");
    public static final UUID COMMAND_STATE_UUID = UUID.fromString("4df74a3d-070c-4c5c-a159-123ded0d2e7b");
    public static final UUID SERVICE_UUID_F = UUID.fromString("8f0f35c8-0143-4c23-95a3-c13bd181c678");

    /**
     * A frame is header, one type byte, a four-byte total length, any payload, then trailer, so a
     * frame with no payload is 13 bytes.
     */
    public static final byte[] FRAME_HEADER = new byte[]{0x00, 0x01, 0x02, 0x03};
    public static final byte[] FRAME_TRAILER = new byte[]{0x03, 0x02, 0x01, 0x00};
}
