/*
 * Binder interface with a single one-way call, run. Stub receives transactions and decodes them
 * into run, and Proxy encodes calls made through a remote binder. asInterface returns the local
 * object when the caller is in the same process, otherwise it wraps the binder in a Proxy.
 */
package de.sydevia.smartdrive.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDownloadUploadService extends IInterface{

	public abstract static class Stub extends Binder implements IDownloadUploadService {
		
		private static final String DESCRIPTOR = "de.sydevia.smartdrive.service.IDownloadUploadService";
		
		static final int TRANSACTION_run = 1;
		
		public Stub(){
			this.attachInterface(this, DESCRIPTOR);
		}
		
		public static IDownloadUploadService asInterface(IBinder obj){
			if ((obj==null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof IDownloadUploadService))) {
				return ((IDownloadUploadService)iin);
			}
			return new IDownloadUploadService.Stub.Proxy(obj);
		}
		@Override
		public IBinder asBinder() {
			return this;
		}
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code){
				case INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_run:
				{
					// Checks the interface token that Proxy writes first. The fields are then read
					// in the order Proxy writes them: an int, a boolean sent as 1 or 0, then a
					// string.
					data.enforceInterface(DESCRIPTOR);
					int _arg0;
					_arg0 = data.readInt();
					boolean _arg1;
					_arg1 = (0!=data.readInt());
					String _arg2 = data.readString();
					this.run(_arg0, _arg1, _arg2);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}
		
		private static class Proxy implements IDownloadUploadService {

			private IBinder mRemote;
			
			Proxy(IBinder remote){
				this.mRemote = remote;
			}
			@Override
			public IBinder asBinder() {
				return mRemote;
			}
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
			
			@Override
			public void run(int operation, boolean startBackupImmediatly,
					String config) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(operation);
					_data.writeInt((startBackupImmediatly)?(1):(0));
					_data.writeString(config);
					// FLAG_ONEWAY with a null reply means the caller does not wait for run to
					// finish and gets no exception back from it.
					mRemote.transact(IDownloadUploadService.Stub.TRANSACTION_run, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					// Recycling in finally returns the parcel to the pool even when transact
					// throws.
					_data.recycle();
				}
				
			}
			
		}
	}

	void run(int operation, boolean startBackupImmediatly, String config) throws RemoteException;

}
