/*
 * Defines a binder interface for remote control of a recorder, with three calls: set a directory,
 * start recording and stop recording. A caller turns an IBinder into this interface with
 * Stub.asInterface. That returns the local object when the binder lives in the same process, and
 * otherwise wraps the binder in Proxy. Proxy writes the interface token and any arguments into a
 * Parcel and sends them with a transaction code. On the service side, Stub.onTransact checks the
 * token, reads the arguments in the same order and calls the concrete implementation. The codes
 * and the descriptor must match on both sides, or calls are rejected or reach the wrong method.
 */
package fenvarex.microphone.recording.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRecorderServiceAIDL extends IInterface {
    void setDirectory(String str) throws RemoteException;

    void startRecord() throws RemoteException;

    void stopRecord() throws RemoteException;

    public static abstract class Stub extends Binder implements IRecorderServiceAIDL {
        /**
         * Identity token written at the start of every request and checked by enforceInterface. It
         * is also registered through attachInterface, so queryLocalInterface can find the local
         * object by it.
         */
        private static final String DESCRIPTOR = "fenvarex.microphone.recording.app.IRecorderServiceAIDL";
        /**
         * Transaction codes shared by Proxy and onTransact. Changing a number on one side only
         * routes the call to a different method or to the Binder default.
         */
        static final int TRANSACTION_setDirectory = 1;
        static final int TRANSACTION_startRecord = 2;
        static final int TRANSACTION_stopRecord = 3;

        /**
         * Client-side implementation used when the binder belongs to another process. Each method
         * packs its call into a Parcel and blocks on transact.
         */
        private static class Proxy implements IRecorderServiceAIDL {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void setDirectory(String path) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(path);
                    // Flag 0 makes this a two-way call: transact waits for the reply, and
                    // readException then rethrows any exception the service wrote into it.
                    this.mRemote.transact(Stub.TRANSACTION_setDirectory, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels come from a pool through obtain, so they are recycled in
                    // finally even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void startRecord() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_startRecord, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void stopRecord() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_stopRecord, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. When the binder was created in this process,
         * queryLocalInterface yields the Stub itself, so calls run directly without marshalling;
         * otherwise a Proxy is created.
         */
        public static IRecorderServiceAIDL asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IRecorderServiceAIDL)) {
                return new Proxy(iBinder);
            }
            return (IRecorderServiceAIDL) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_setDirectory:
                    // enforceInterface throws a SecurityException if the token does not match
                    // DESCRIPTOR, so a caller using another interface never reaches the
                    // implementation.
                    data.enforceInterface(DESCRIPTOR);
                    setDirectory(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_startRecord:
                    data.enforceInterface(DESCRIPTOR);
                    startRecord();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stopRecord:
                    data.enforceInterface(DESCRIPTOR);
                    stopRecord();
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes not listed here go to the default Binder handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
