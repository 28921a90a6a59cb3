package com.bribevia.zlogbook.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.bribevia.zlogbook.MainActivity;
import com.bribevia.zlogbook.R;
import com.bribevia.zlogbook.services.BluetoothLeService;
import com.bribevia.zlogbook.services.MessageReceiverService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Intel HEX image that sends itself to the bootloader as a state machine. It erases first, then
 * fills blocks of up to 512 bytes and sends each as sub-blocks of up to 128 bytes. Every sub-block
 * is acknowledged before the next one goes out.
 */
public class HexFile implements Parcelable, Runnable {

	public enum BlsAction {
		NONE,
		READ_LINE,
		SET_ADDRESS,
		SEND_SUB_BLOCK,
		END_OF_FILE,
		ERASE_CHIP,
		ERROR_SND_FILE,
		WAIT_ACK,
		CLEAR_LOCK_BITS
	}

    public static final Creator<HexFile> CREATOR = new Creator<HexFile>() {
        @Override
        public HexFile createFromParcel( Parcel in ) {
            return new HexFile(in);
        }

        @Override
        public HexFile[] newArray(int size) {
            return new HexFile[size];
        }
    };

	private static final int WAIT_FOR_ACK_TIMEOUT = 15; // in seconds
	private BlsAction estado = BlsAction.NONE;
	private MessageReceiverService service = null;
	private BlsAction estadoPrevioACKWait = BlsAction.NONE;
	private BlsAction estadoTrasACKWait = BlsAction.NONE;
	/**
	 * Static, so the static processAck can feed it from the receiver. It holds at most 100
	 * responses, and offer drops any beyond that. It is cleared at the start of each transfer.
	 */
	private static BlockingQueue<Response> ackResponses = new ArrayBlockingQueue<>(100);

	//tamaño del bloque de datos
	private int sentBlockCont = 0;
	private short maxDataBlockLength = 512;
	private short dataBlockLength = 0;
	private short dataBlockIndex = 0;
	private short maxSubBlockDataLength = 128;
	private short subBlockDataLength = 0;
	/**
	 * 512 / 128 = 4 sub-blocks per full block.
	 */
	private short numSubBlocks = (short) (maxDataBlockLength/maxSubBlockDataLength);
	private short dataSubBlockIndex = 0; // Indice donde estan guardados los datos listos para enviar
	private short subBlockIndex = 0; // Number of sub blocks of the current data block already sent
	private ProgressDialog progress = null;
	private Context context;

	private List<HexRecord> records;

	/**
	 * Two's-complement checksum: the data bytes plus the result sum to 0 mod 256. For bytes 0x01
	 * and 0x02 the sum is 3 and the result is 0xFD, since 3 + 0xFD = 0x100. Signed byte values do
	 * not change the low 8 bits.
	 */
	private byte calculateChecksum(byte[] buffer, int offset, int len) {
        int checksum = 0x00;

        for (int i=0; i<len; i++) {
            checksum += buffer[i+offset];
        }
        checksum = (-checksum) & 0xFF;

        return (byte)checksum;
    }

	/**
	 * One record per line. A parse error propagates, while an IOException is logged and the
	 * records read so far are returned.
	 */
	public static HexFile fromResource(Resources resources, int res) throws ParseException {
		HexFile file = new HexFile();

		try (InputStream inputStream = resources.openRawResource(res);
		     InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		     BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {

			String line;

			while((line = bufferedReader.readLine()) != null) {

				file.records.add(HexRecord.parseRecord(line));

			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return file;

	}

	private void createProgressDialog(int numBlocks){
		progress = new ProgressDialog(context);
		progress.setCancelable(false);
		progress.setMax(numBlocks);
		progress.setMessage(context.getResources().getString(R.string.last_phase_of_flash));
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.show();
	}

	private void refreshProgress(){
		ProgressDialog progress = this.progress;
		if (progress != null) progress.setProgress(sentBlockCont);
	}

	/**
	 * vistaVersion runs only after a successful transfer. Bootloader mode is always left and the
	 * service disconnected silently, whatever the result.
	 */
	private void runSendFile(Runnable vistaVersion, MessageReceiverService blsService){

		if (processFile() && (vistaVersion != null)){
			vistaVersion.run();
		}
		BluetoothLeService.setBootloaderMode(false);
		blsService.disconnectBluetoothService(MessageReceiverService.NotificationType.SILENT);

	}

	public static class Response{

		public enum AckErrorCode {NO_ERROR, DEFAULT, LAST_BLOCK, UNKNOWN}
		private final boolean result;
		private final AckErrorCode errorCode;

		/**
		 * A null code is treated as empty and maps to UNKNOWN. Only "0" and "2" map to DEFAULT,
		 * which waitForAck retries.
		 */
		private Response(boolean result, String errorCode){
			this.result=result;
			if (errorCode == null) errorCode = "";
			if (result) this.errorCode = AckErrorCode.NO_ERROR;
			else if (errorCode.equals("0") || errorCode.equals("2")) this.errorCode = AckErrorCode.DEFAULT;
			else
			{
				this.errorCode = AckErrorCode.UNKNOWN;
				Log.d("HEX_FILE_LOG", "Unknown error received: "+ errorCode);
			}
		}
	}

	public static void processAck(String ackCode){
		// "NACK" must be tested before "ACK", because it contains "ACK". For a NACK, only the text
		// between "NACK" and the last two characters is kept as the code.
		if (ackCode.contains("NACK")) {
			ackResponses.offer(new Response(false, ackCode.substring(4, ackCode.length()-2)));
		} else if (ackCode.contains("ACK"))
			ackResponses.offer(new Response(true, null));
		else ackResponses.offer(new Response(false, ackCode));
	}

	private boolean processFile(){

		byte[] command;
		int longitud = 0; //Longitud de datos leidos

		// address: siguiente dirección esperada (y la que se envía al configurar la dirección)
		// lastAddress: dirección de inicio del bloque de datos actual
		long address = 0, lastAddress = 0;
		long extAdd = 0;
		HexRecord registro=null;
		boolean extendedAddressSet = false;
		short paddingSize = 0x0000;
		// Drops responses left over from an earlier transfer so they are not taken as acks for
		// this one.
		ackResponses.clear();

		if(service == null) return false;

		byte[] dataBlock = new byte[maxDataBlockLength];

		estado = BlsAction.ERASE_CHIP;

		// 16 bytes de datos por registro
		int numBlocks = records.size()*16/maxDataBlockLength;
		((MainActivity) context).runOnUiThread(() -> createProgressDialog(numBlocks));

		while (true) {

			switch(estado){

				case SET_ADDRESS:

					//Configuramos la direccion de memoria a leer/escribir:
					if (address > 0xFFFFL){ //address > 64kb -> 32 bit addressing
						command = new byte[4];
						command[0] = 'H';
						command[1] = (byte) (address >> 16);
						command[2] = (byte) (address >> 8);
						command[3] = (byte) address;

						service.sendMessage(command);
						estado = BlsAction.READ_LINE;

					}
					else{
						command = new byte[3];
						command[0] = 'A';
						command[1] = (byte) (address >> 8);
						command[2] = (byte) address;

						service.sendMessage(command);
						estadoPrevioACKWait = BlsAction.SET_ADDRESS;
						estadoTrasACKWait = BlsAction.READ_LINE;
						estado = BlsAction.WAIT_ACK;

					}

					// lastAddress marks the start of the block. Clearing longitud and paddingSize
					// makes the next expected address equal the new base.
					lastAddress = address;
					extendedAddressSet = true;
					longitud = 0;
					paddingSize = 0x0000;
					break;

				case READ_LINE:
					//Leemos un registro de la lista
					registro = records.get(0);

					//Si no es un registro de datos, ignorar y continuar
					switch (registro.getType()){
						case HexRecord.RT_DATA_RECORD: //Registro de datos
							break;
						case HexRecord.RT_END_OF_FILE: //Fin de archivo
							if(dataBlockIndex > 0) { //Aun quedan datos por enviar
								dataBlockLength = dataBlockIndex; //Longitud del bloque de datos
								estado = BlsAction.SEND_SUB_BLOCK; //Enviar el bloque de datos por partes al Bootloader
							}
							else {
								records.remove(0);
								estado = BlsAction.END_OF_FILE; //Se acabó el archivo
							}
							break;
						case HexRecord.RT_EXTENDED_SEGMENT_ADDRESS_RECORD: //Direccion extendida (x16)
							if(dataBlockIndex > 0) {//Aun quedan datos por enviar
								dataBlockLength = dataBlockIndex; //Longitud actual de los datos
								estado = BlsAction.SEND_SUB_BLOCK; //enviar
								break;
							}
							// Extended segment address: the 16-bit value times 16, e.g. 0x1000
							// gives 0x10000. It is added to every data record still in the list.
							extAdd = (registro.getData()[0] & 0xFF)<<8;
							extAdd += registro.getData()[1] & 0xFF;
							extAdd = extAdd*0x10;
							address = extAdd;

							records.remove(0);

							//ACTUALIZAR LA ADDRESS DE LOS SIGUIENTES REGISTROS DE DATOS
							for(HexRecord item : records){
								if(item.getType()==HexRecord.RT_DATA_RECORD){
									item.setAddress(item.getAddress() + extAdd);
								}
							}
							estado = BlsAction.SET_ADDRESS; //Configurar address
							extendedAddressSet = false;
							break;
						case 0x03:
						case HexRecord.RT_EXTENDED_LINEAR_ADDRESS_RECORD:
						case HexRecord.RT_START_LINEAR_ADDRESS_RECORD:
							records.remove(0); //Se ignoran
							break;
						default: Log.d("HEX_FILE_LOG", "UNKNOWN RECORD TYPE!!"); break;
					}
					//Si no es un registro de datos, ignorar y continuar
					if(registro.getType()!=HexRecord.RT_DATA_RECORD){
						break;
					}

					// The first data record waits for an address to be sent; the record stays at
					// the head.
					if(extendedAddressSet == false){
						estado = BlsAction.SET_ADDRESS; //Volver a comprobar si la address debe actualizarse
						break;
					}

					// Expected address = previous record start + its length + padding before it,
					// e.g. 0x100 + 16 + 0 = 0x110.
					address = address + longitud + paddingSize;
					paddingSize = 0x0000;

					//Si no hay continuidad, actualizar address:
					if(registro.getAddress() != address){
						//Si podemos rellenar con paddings y conservar continuidad dentro del bloque,
						//rellenamos hasta la dirección del registro:
						if (registro.getAddress() < (lastAddress + maxDataBlockLength)) {
							int numPaddings = (short) (registro.getAddress() - address);
							paddingSize = (short)numPaddings;
							for (int i = 0; i < numPaddings; i++) {
								dataBlock[dataBlockIndex + i] = (byte) 0xFF;
							}
							dataBlockIndex += numPaddings;
						}
						else {
							//Si aún quedan datos por enviar
							if(dataBlockIndex > 0) {
								//Nueva address de datos = address del registro leido
								address = registro.getAddress();
								lastAddress = address;
								extendedAddressSet = false;
								dataBlockLength = dataBlockIndex; //Longitud del bloque de datos
								estado = BlsAction.SEND_SUB_BLOCK; //Enviar el bloque de datos por partes al Bootloader
								break;
							}

							// Nothing is buffered: the address goes out before the record is read.
							address = registro.getAddress();
							extendedAddressSet = false;
							estado = BlsAction.SET_ADDRESS;
							break;
						}
					}

					longitud = registro.getLength();

					// The whole record fits, so it is copied and removed.
					if (longitud+dataBlockIndex <= maxDataBlockLength) {//Si hay espacio en el buffer

						for(int i = 0; i < registro.getLength(); i++){ //Copiamos
							dataBlock[dataBlockIndex+i] = registro.getData()[i];
						}
						dataBlockIndex += registro.getLength();
						longitud = registro.getLength();
						records.remove(0); // Quitar el registro
						estado = BlsAction.READ_LINE; //Leer el siguiente registro
						break;
					}
					else{
						// The record is split: what fits completes the block, and the rest goes
						// back at the head as a new record at the shifted address. For example,
						// with 504 bytes used and a 16-byte record, 8 bytes are copied and an
						// 8-byte record starts at address + 8.
						int iFinal = maxDataBlockLength-dataBlockIndex;
						if (iFinal > 0){
							for(int i = 0; i < iFinal; i++){ //Copiamos
								dataBlock[dataBlockIndex+i] = registro.getData()[i];
							}
							dataBlockIndex += iFinal;

							//Crear un nuevo registro con los datos que queden sin copiar
							byte[] nuevosDatos = new byte[registro.getLength()-iFinal];
							for(int i = 0; i < (registro.getLength()-iFinal); i++){
								nuevosDatos[i] = registro.getData()[i+iFinal];
							}

							HexRecord nuevoRegistro = new HexRecord();
							nuevoRegistro.setAddress(registro.getAddress() + iFinal);
							nuevoRegistro.setType(HexRecord.RT_DATA_RECORD);
							nuevoRegistro.setLength(registro.getLength()-iFinal);
							nuevoRegistro.setData(nuevosDatos);

							//Añadir el nuevo registro al principio
							address += paddingSize + iFinal;
							records.remove(0);
							records.add(0, nuevoRegistro);
						}
					}

					//Si llegamos aqui, dataBlock esta completo
					lastAddress = address;
					dataBlockLength = dataBlockIndex; //Longitud del bloque de datos
					estado = BlsAction.SEND_SUB_BLOCK; //Enviar el bloque de datos por partes al Bootloader
					break;

				case SEND_SUB_BLOCK:
					//Si hay datos que enviar
					if(subBlockIndex < numSubBlocks){
						subBlockIndex++;
						if(dataBlockLength > maxSubBlockDataLength){
							//Si dataBlockLength es mayor que maxSubBlockDataLength
							// enviar un sub bloque de maxSubBlockDataLength
							// y restar ese tamaño a dataBlockLength
							subBlockDataLength = maxSubBlockDataLength;
							dataBlockLength -= maxSubBlockDataLength;
						}
						else{
							//Si no,	enviar un sub bloque de dataBlockLength
							subBlockDataLength = dataBlockLength;
							dataBlockLength -= subBlockDataLength;
							// Setting the index to the last position ends the block after this
							// send and marks it 'F'.
							subBlockIndex = numSubBlocks; //Salir del bucle
						}

						byte[] subBloque = new byte[subBlockDataLength+5];
						subBloque[0] = 'v'; // Comando de BLS
						subBloque[1] = (byte) (subBlockDataLength >> 8);
						subBloque[2] = (byte) subBlockDataLength;
						// verifica si quedan sub bloques o es el último
						if(subBlockIndex < numSubBlocks){ // No es el último
							subBloque[3] = 'S';
						}
						else{ // Si es el último
							subBloque[3] = 'F';
						}

						// Copiamos los datos al sub bloque
						if (subBlockDataLength >= 0) {
							System.arraycopy(dataBlock, dataSubBlockIndex, subBloque, 4, subBlockDataLength);
						}
						dataSubBlockIndex += subBlockDataLength;

						subBloque[subBlockDataLength+4] = calculateChecksum(subBloque, 4 , subBlockDataLength);

						//Enviar el sub-bloque al Bootloader
						service.sendMessage(subBloque);
						estadoPrevioACKWait = BlsAction.SEND_SUB_BLOCK;
						estadoTrasACKWait = BlsAction.SEND_SUB_BLOCK;
						estado = BlsAction.WAIT_ACK;
						break;
					}

					// Reached after the last sub-block's ack; the block counts as sent and all
					// block state is reset.
					sentBlockCont++;
					((MainActivity) context).runOnUiThread(() -> refreshProgress());
					dataBlockIndex = 0; //reset data block index
					subBlockIndex = 0;
					dataSubBlockIndex = 0;
					estado = BlsAction.READ_LINE;
					longitud = 0;
					paddingSize = 0x0000;

                    break;

				case CLEAR_LOCK_BITS:
                    service.sendMessage((byte)'l', (byte) 0xFF);

					estado = BlsAction.READ_LINE;
					break;

				case ERROR_SND_FILE: //Error al enviar datos al Bootloader
					progress.dismiss();
					progress = null;
					return false;

				case ERASE_CHIP: //borrar la flash del Bootloader
					service.sendMessage((byte)'e');
					estadoPrevioACKWait = BlsAction.ERASE_CHIP;
					estadoTrasACKWait = BlsAction.READ_LINE;
					estado = BlsAction.WAIT_ACK;
					break;

				case END_OF_FILE: //Archivo procesado
					progress.dismiss();
					progress = null;
					return true;

				case WAIT_ACK:
					waitForAck();
					break;

				default:
					Log.d("BT_UPDATE", "Default branch: "+estado);
					progress.dismiss();
					progress = null;
					return false;
			}

		}
	}

	/**
	 * Waits up to 15 seconds. A timeout or interrupt ends the transfer with an error, and an ack
	 * moves to estadoTrasACKWait. A DEFAULT NACK repeats the previous step, rolling the sub-block
	 * counters back so the same bytes are sent again. An UNKNOWN NACK leaves estado at WAIT_ACK,
	 * so the next response is awaited.
	 */
	private synchronized void waitForAck(){
		Response ackResponse = null;

		try {
			ackResponse = ackResponses.poll(WAIT_FOR_ACK_TIMEOUT, TimeUnit.SECONDS);
		} catch (InterruptedException ignored) {
		}

		if(ackResponse == null) estado = BlsAction.ERROR_SND_FILE;
		else if(ackResponse.result) estado = estadoTrasACKWait;
		else{
			if (ackResponse.errorCode == Response.AckErrorCode.DEFAULT) {

				estado = estadoPrevioACKWait;
				if (estado == BlsAction.SEND_SUB_BLOCK) {
					subBlockIndex--;
					dataBlockLength += subBlockDataLength;
					dataSubBlockIndex -= subBlockDataLength;
				}

			}
			else if (ackResponse.errorCode == Response.AckErrorCode.LAST_BLOCK) {
				// Falta comprobar lo de tamaño múltiplo del bloque
				estado = estadoPrevioACKWait;

                subBlockIndex = 0;
                dataBlockLength = dataBlockIndex;
                dataSubBlockIndex = 0;

			}
		}
	}

	@Override
	public void run(){
		processFile();
	}

	/**
	 * context must be a MainActivity, because processFile casts it to post progress updates. The
	 * transfer runs on a new thread.
	 */
	public void sendFile(Context context, MessageReceiverService service, Runnable vistaVersion){
		this.context = context;
		this.service = service;
        Thread senderThread = new Thread(() -> runSendFile(vistaVersion, service));
		senderThread.start();

	}

    private HexFile(){
        records = new ArrayList<>();
    }

    /**
     * Only the records travel in the parcel; context, service and transfer state start empty.
     */
    private HexFile(Parcel in){
        records = in.createTypedArrayList(HexRecord.CREATOR);
    }

    @Override
    public int describeContents(){
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags ){
        dest.writeTypedList(records);
    }

}
