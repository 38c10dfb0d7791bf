package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import android.support.v4.media.session.a_2;

import com.google.android.gms.fido.common.Transport;

import java.util.ArrayList;

import errors.UnsupportedTransportException;
import app.util.ListUtils;

import parcel.info.StringPairData;
import parcel.info.StringIntData;

import parcel.model.StringParsedValue;
import parcel.model.ValueParseException;
import parcel.model.RelyingParty;
import parcel.model.StringBytesData;
import parcel.model.StringIntegerData;
import parcel.model.OptionalNestedDataC;
import parcel.model.BooleanValue;
import parcel.model.LongValue;
import parcel.model.BooleanOption;
import parcel.model.BooleanFlagData;
import parcel.model.StringValue;
import parcel.model.ByteArrayListData;
import parcel.model.RegistrationRequest;
import parcel.model.CredentialResponse;
import parcel.model.KeyHandle;
import parcel.model.CompositeRecordC;
import parcel.model.KeyType;
import parcel.model.KeyTypeException;
import parcel.model.ClientExtensions;
import parcel.model.AuthenticatorSelection;
import parcel.model.LargeRecordData;
import parcel.model.OptionalTokenData;
import parcel.model.Attestation;
import parcel.model.Assertion;
import parcel.model.Extensions;
import parcel.model.EnumValue;
import parcel.model.EnumParseException;
import parcel.model.ParsedTokenValue;
import parcel.model.ParsedTokenParseException;
import parcel.model.BooleanOptionB;
import parcel.model.ItemListData;
import parcel.model.ShortPairData;
import parcel.model.ParsedNameValue;
import parcel.model.ParsedNameParseException;
import parcel.model.OptionalNestedDataD;
import parcel.model.OptionalNestedDataE;
import parcel.model.OptionalNestedData;
import parcel.model.ItemList;
import parcel.model.AttestationFormat;
import parcel.model.ParseException;
import parcel.model.DefaultFlagData;

public final class MultiTypeCreator implements Parcelable.Creator {
    public final int type;

    public MultiTypeCreator(int type) {
        this.type = type;
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        switch (type) {
            case 0: {
                ParcelWithFlag value = new ParcelWithFlag(parcel);
                value.flag = parcel.readByte() != 0;

                return value;
            }
            case 1: {
                String transport = parcel.readString();

                try {
                    Transport[] values = Transport.values();

                    for (Transport t : values) {
                        if (transport.equals(t.a)) {
                            return t;
                        }
                    }

                    if (transport.equals("hybrid")) {
                        return Transport.HYBRID;
                    }

                    throw new UnsupportedTransportException(ListUtils.concat("Transport ", transport, " not supported"));
                } catch (UnsupportedTransportException e) {
                    throw new RuntimeException(e);
                }
            }
            case 2: {
                int end = a_2.k0(parcel);

                String str = null;
                String str2 = str;
                while (parcel.dataPosition() < end) {
                    int i = parcel.readInt();
                    switch ((char) i) {
                        case '\u0001':
                            str = a_2.z(i, parcel);
                            break;
                        case '\u0002':
                            str2 = a_2.z(i, parcel);
                            break;
                        default:
                            a_2.h0(i, parcel);
                            break;
                    }
                }
                a_2.O(end, parcel);
                return new StringPairData(str, str2);
            }
            case 3: {
                int end = a_2.k0(parcel);

                String str = null;
                int n = 0;
                while (parcel.dataPosition() < end) {
                    int i = parcel.readInt();
                    switch ((char) i) {
                        case '\u0001':
                            str = a_2.z(i, parcel);
                            break;
                        case '\u0002':
                            n = a_2.a0(i, parcel);
                            break;
                        default:
                            a_2.h0(i, parcel);
                            break;
                    }
                }
                a_2.O(end, parcel);
                return new StringIntData(str, n);
            }
            case 4: {
                String str = parcel.readString();

                try {
                    return StringParsedValue.parse(str);
                } catch (ValueParseException e) {
                    throw new RuntimeException(e);
                }
            }
            case 5: {
                int end = a_2.k0(parcel);

                boolean flag = false;
                while (parcel.dataPosition() < end) {
                    int i = parcel.readInt();
                    switch ((char) i) {
                        case '\u0001':
                            flag = a_2.W(i, parcel);
                            break;
                        default:
                            a_2.h0(i, parcel);
                            break;
                    }
                }
                a_2.O(end, parcel);
                return new BooleanValue(flag);
            }
            case 6: {
                int end = a_2.k0(parcel);

                long l = 0;
                while (parcel.dataPosition() < end) {
                    int i = parcel.readInt();
                    switch ((char) i) {
                        case '\u0001':
                            l = a_2.c0(i, parcel);
                            break;
                        default:
                            a_2.h0(i, parcel);
                            break;
                    }
                }
                a_2.O(end, parcel);
                return new LongValue(l);
            }
            case 7: {
                int end = a_2.k0(parcel);

                boolean flag = false;
                while (parcel.dataPosition() < end) {
                    int i = parcel.readInt();
                    switch ((char) i) {
                        case '\u0001':
                            flag = a_2.W(i, parcel);
                            break;
                        default:
                            a_2.h0(i, parcel);
                            break;
                    }
                }
                a_2.O(end, parcel);
                return new BooleanOption(flag);
            }
            case 8: {
                int end = a_2.k0(parcel);

                boolean flag = false;
                while (parcel.dataPosition() < end) {
                    int i = parcel.readInt();
                    switch ((char) i) {
                        case '\u0001':
                            flag = a_2.W(i, parcel);
                            break;
                        default:
                            a_2.h0(i, parcel);
                            break;
                    }
                }
                a_2.O(end, parcel);
                return new BooleanFlagData(flag);
            }
            case 9: {
                int end = a_2.k0(parcel);

                String str = null;
                while (parcel.dataPosition() < end) {
                    int i = parcel.readInt();
                    switch ((char) i) {
                        case '\u0001':
                            str = a_2.z(i, parcel);
                            break;
                        default:
                            a_2.h0(i, parcel);
                            break;
                    }
                }
                a_2.O(end, parcel);
                return new StringValue(str);
            }
            case 10: {
                int end = a_2.k0(parcel);

                byte[][] bytes = null;
                while (parcel.dataPosition() < end) {
                    int i = parcel.readInt();
                    switch ((char) i) {
                        case '\u0001':
                            int size = a_2.e0(i, parcel);
                            int start = parcel.dataPosition();
                            if (size == 0) {
                                // an empty field means no array
                                bytes = null;
                                break;
                            }

                            int n = parcel.readInt();
                            bytes = new byte[n][];
                            int j = 0;
                            while (j < n) {
                                bytes[j] = parcel.createByteArray();
                                j++;
                            }
                            parcel.setDataPosition(start + size);
                            break;
                        default:
                            a_2.h0(i, parcel);
                            break;
                    }
                }
                a_2.O(end, parcel);
                return new ByteArrayListData(bytes);
            }
            case 11: {
                int end = a_2.k0(parcel);

                RelyingParty relyingParty = null;
                StringBytesData stringData = null;
                byte[] bytes = null;
                ArrayList<StringIntegerData> stringIntList = null;
                Double d = null;
                ArrayList<KeyHandle> list = null;
                AuthenticatorSelection authenticatorSelection = null;
                Integer n = null;
                ClientExtensions clientExtensions = null;
                String str = null;
                LargeRecordData largeRecordData = null;
                while (parcel.dataPosition() < end) {
                    int i = parcel.readInt();
                    switch ((char) i) {
                        case '\u0002':
                            relyingParty = (RelyingParty) a_2.y(parcel, i, RelyingParty.CREATOR);
                            break;
                        case '\u0003':
                            stringData = (StringBytesData) a_2.y(parcel, i, StringBytesData.CREATOR);
                            break;
                        case '\u0004':
                            bytes = a_2.v(i, parcel);
                            break;
                        case '\u0005':
                            stringIntList = a_2.D(parcel, i, StringIntegerData.CREATOR);
                            break;
                        case '\u0006':
                            d = a_2.X(i, parcel);
                            break;
                        case '\u0007':
                            list = a_2.D(parcel, i, KeyHandle.CREATOR);
                            break;
                        case '\b':
                            authenticatorSelection = (AuthenticatorSelection) a_2.y(parcel, i, AuthenticatorSelection.CREATOR);
                            break;
                        case '\t':
                            n = a_2.b0(i, parcel);
                            break;
                        case '\n':
                            clientExtensions = (ClientExtensions) a_2.y(parcel, i, ClientExtensions.CREATOR);
                            break;
                        case '\u000b':
                            str = a_2.z(i, parcel);
                            break;
                        case '\f':
                            largeRecordData = (LargeRecordData) a_2.y(parcel, i, LargeRecordData.CREATOR);
                            break;
                        default:
                            a_2.h0(i, parcel);
                            break;
                    }
                }
                a_2.O(end, parcel);
                return new RegistrationRequest(relyingParty, stringData, bytes, stringIntList, d, list, authenticatorSelection, n, clientExtensions, str, largeRecordData);
            }
            case 12: {
                int end = a_2.k0(parcel);
                String str = null;
                String str2 = null;
                byte[] bytes = null;
                OptionalTokenData tokenData = null;
                Attestation attestation = null;
                Assertion assertion = null;
                Extensions extensions = null;
                String str3 = null;
                while (parcel.dataPosition() < end) {
                    int i = parcel.readInt();
                    switch ((char) i) {
                        case '\u0001':
                            str = a_2.z(i, parcel);
                            break;
                        case '\u0002':
                            str2 = a_2.z(i, parcel);
                            break;
                        case '\u0003':
                            bytes = a_2.v(i, parcel);
                            break;
                        case '\u0004':
                            tokenData = (OptionalTokenData) a_2.y(parcel, i, OptionalTokenData.CREATOR);
                            break;
                        case '\u0005':
                            attestation = (Attestation) a_2.y(parcel, i, Attestation.CREATOR);
                            break;
                        case '\u0006':
                            assertion = (Assertion) a_2.y(parcel, i, Assertion.CREATOR);
                            break;
                        case '\u0007':
                            extensions = (Extensions) a_2.y(parcel, i, Extensions.CREATOR);
                            break;
                        case '\b':
                            str3 = a_2.z(i, parcel);
                            break;
                        default:
                            a_2.h0(i, parcel);
                            break;
                    }
                }
                a_2.O(end, parcel);
                return new CredentialResponse(str, str2, bytes, tokenData, attestation, assertion, extensions, str3);
            }
            case 13: {
                int end = a_2.k0(parcel);
                String str = null;
                byte[] bytes = null;
                ArrayList<Transport> transports = null;
                while (parcel.dataPosition() < end) {
                    int i = parcel.readInt();
                    switch ((char) i) {
                        case '\u0002':
                            str = a_2.z(i, parcel);
                            break;
                        case '\u0003':
                            bytes = a_2.v(i, parcel);
                            break;
                        case '\u0004':
                            transports = a_2.D(parcel, i, Transport.CREATOR);
                            break;
                        default:
                            a_2.h0(i, parcel);
                            break;
                    }
                }
                a_2.O(end, parcel);
                return new KeyHandle(str, bytes, transports);
            }
            case 14: {
                int end = a_2.k0(parcel);
                String str = null;
                Integer n = null;
                while (parcel.dataPosition() < end) {
                    int i = parcel.readInt();
                    switch ((char) i) {
                        case '\u0002':
                            str = a_2.z(i, parcel);
                            break;
                        case '\u0003':
                            n = a_2.b0(i, parcel);
                            break;
                        default:
                            a_2.h0(i, parcel);
                            break;
                    }
                }
                a_2.O(end, parcel);
                return new StringIntegerData(str, n);
            }
            case 15: {
                int end = a_2.k0(parcel);
                byte[] bytes = null;
                Double d = null;
                String str = null;
                ArrayList<KeyHandle> list = null;
                Integer n = null;
                ClientExtensions clientExtensions = null;
                String str2 = null;
                LargeRecordData largeRecordData = null;
                Long l = null;
                while (parcel.dataPosition() < end) {
                    int i = parcel.readInt();
                    switch ((char) i) {
                        case '\u0002':
                            bytes = a_2.v(i, parcel);
                            break;
                        case '\u0003':
                            d = a_2.X(i, parcel);
                            break;
                        case '\u0004':
                            str = a_2.z(i, parcel);
                            break;
                        case '\u0005':
                            list = a_2.D(parcel, i, KeyHandle.CREATOR);
                            break;
                        case '\u0006':
                            n = a_2.b0(i, parcel);
                            break;
                        case '\u0007':
                            clientExtensions = (ClientExtensions) a_2.y(parcel, i, ClientExtensions.CREATOR);
                            break;
                        case '\b':
                            str2 = a_2.z(i, parcel);
                            break;
                        case '\t':
                            largeRecordData = (LargeRecordData) a_2.y(parcel, i, LargeRecordData.CREATOR);
                            break;
                        case '\n':
                            l = a_2.d0(i, parcel);
                            break;
                        default:
                            a_2.h0(i, parcel);
                            break;
                    }
                }
                a_2.O(end, parcel);
                return new CompositeRecordC(bytes, d, str, list, n, clientExtensions, str2, largeRecordData, l);
            }
            case 16: {
                int end = a_2.k0(parcel);
                String str = null;
                String str2 = null;
                String str3 = null;
                while (parcel.dataPosition() < end) {
                    int i = parcel.readInt();
                    switch ((char) i) {
                        case '\u0002':
                            str = a_2.z(i, parcel);
                            break;
                        case '\u0003':
                            str2 = a_2.z(i, parcel);
                            break;
                        case '\u0004':
                            str3 = a_2.z(i, parcel);
                            break;
                        default:
                            a_2.h0(i, parcel);
                            break;
                    }
                }
                a_2.O(end, parcel);
                return new RelyingParty(str, str2, str3);
            }
            case 17: {
                String str = parcel.readString();

                try {
                    return KeyType.parse(str);
                } catch (KeyTypeException e) {
                    throw new RuntimeException(e);
                }
            }
            case 18: {
                int end = a_2.k0(parcel);
                byte[] bytes = null;
                String str = null;
                String str2 = null;
                String str3 = null;
                while (parcel.dataPosition() < end) {
                    int i = parcel.readInt();
                    switch ((char) i) {
                        case '\u0002':
                            bytes = a_2.v(i, parcel);
                            break;
                        case '\u0003':
                            str = a_2.z(i, parcel);
                            break;
                        case '\u0004':
                            str2 = a_2.z(i, parcel);
                            break;
                        case '\u0005':
                            str3 = a_2.z(i, parcel);
                            break;
                        default:
                            a_2.h0(i, parcel);
                            break;
                    }
                }
                a_2.O(end, parcel);
                return new StringBytesData(str, str2, str3, bytes);
            }
            case 19: {
                String str = parcel.readString();

                try {
                    return EnumValue.parse(str == null ? "" : str);
                } catch (EnumParseException e) {
                    throw new RuntimeException(e);
                }
            }
            case 20: {
                String str = parcel.readString();

                try {
                    return ParsedTokenValue.parse(str);
                } catch (ParsedTokenParseException e) {
                    throw new RuntimeException(e);
                }
            }
            case 21: {
                int end = a_2.k0(parcel);
                String str = null;
                String str2 = null;
                while (parcel.dataPosition() < end) {
                    int i = parcel.readInt();
                    switch ((char) i) {
                        case '\u0002':
                            str = a_2.z(i, parcel);
                            break;
                        case '\u0003':
                            str2 = a_2.z(i, parcel);
                            break;
                        default:
                            a_2.h0(i, parcel);
                            break;
                    }
                }
                a_2.O(end, parcel);
                return new ClientExtensions(str, str2);
            }
            case 22: {
                int end = a_2.k0(parcel);
                boolean flag = false;
                while (parcel.dataPosition() < end) {
                    int i = parcel.readInt();
                    switch ((char) i) {
                        case '\u0001':
                            flag = a_2.W(i, parcel);
                            break;
                        default:
                            a_2.h0(i, parcel);
                            break;
                    }
                }
                a_2.O(end, parcel);
                return new BooleanOptionB(flag);
            }
            case 23: {
                String str = parcel.readString();
                try {
                    return ParsedNameValue.parse(str);
                } catch (ParsedNameParseException e) {
                    throw new RuntimeException(e);
                }
            }
            case 24: {
                int end = a_2.k0(parcel);
                ArrayList<ShortPairData> list = null;
                while (parcel.dataPosition() < end) {
                    int i = parcel.readInt();
                    switch ((char) i) {
                        case '\u0001':
                            list = a_2.D(parcel, i, ShortPairData.CREATOR);
                            break;
                        default:
                            a_2.h0(i, parcel);
                            break;
                    }
                }
                a_2.O(end, parcel);
                return new ItemListData(list);
            }
            case 25: {
                String str = parcel.readString();
                try {
                    return AttestationFormat.parse(str);
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
            }
            case 26: {
                int end = a_2.k0(parcel);
                int n = 0;
                short s = 0;
                short s2 = 0;
                while (parcel.dataPosition() < end) {
                    int i = parcel.readInt();
                    switch ((char) i) {
                        case '\u0001':
                            n = a_2.a0(i, parcel);
                            break;
                        case '\u0002':
                            a_2.m0(parcel, i, 4);
                            s = (short) parcel.readInt();
                            break;
                        case '\u0003':
                            a_2.m0(parcel, i, 4);
                            s2 = (short) parcel.readInt();
                            break;
                        default:
                            a_2.h0(i, parcel);
                            break;
                    }
                }
                a_2.O(end, parcel);
                return new ShortPairData(n, s, s2);
            }
            case 27: {
                int end = a_2.k0(parcel);
                ItemListData itemListData = null;
                OptionalNestedDataD nestedDataD = null;
                DefaultFlagData defaultFlagData = null;
                OptionalNestedDataE nestedDataE = null;
                while (parcel.dataPosition() < end) {
                    int i = parcel.readInt();
                    switch ((char) i) {
                        case '\u0001':
                            itemListData = (ItemListData) a_2.y(parcel, i, ItemListData.CREATOR);
                            break;
                        case '\u0002':
                            nestedDataD = (OptionalNestedDataD) a_2.y(parcel, i, OptionalNestedDataD.CREATOR);
                            break;
                        case '\u0003':
                            defaultFlagData = (DefaultFlagData) a_2.y(parcel, i, DefaultFlagData.CREATOR);
                            break;
                        case '\u0004':
                            nestedDataE = (OptionalNestedDataE) a_2.y(parcel, i, OptionalNestedDataE.CREATOR);
                            break;
                        default:
                            a_2.h0(i, parcel);
                            break;
                    }
                }
                a_2.O(end, parcel);
                return new Extensions(itemListData, nestedDataD, defaultFlagData, nestedDataE);
            }
            case 28: {
                int end = a_2.k0(parcel);
                OptionalNestedData nestedData = null;
                ItemList itemList = null;
                BooleanOptionB booleanOptionB = null;
                BooleanValue booleanValue = null;
                LongValue longValue = null;
                BooleanOption booleanOption = null;
                OptionalNestedDataC nestedDataC = null;
                StringValue stringValue = null;
                BooleanFlagData booleanFlagData = null;
                ByteArrayListData byteArrayListData = null;
                while (parcel.dataPosition() < end) {
                    int i = parcel.readInt();
                    switch ((char) i) {
                        case '\u0002':
                            nestedData = (OptionalNestedData) a_2.y(parcel, i, OptionalNestedData.CREATOR);
                            break;
                        case '\u0003':
                            itemList = (ItemList) a_2.y(parcel, i, ItemList.CREATOR);
                            break;
                        case '\u0004':
                            booleanOptionB = (BooleanOptionB) a_2.y(parcel, i, BooleanOptionB.CREATOR);
                            break;
                        case '\u0005':
                            booleanValue = (BooleanValue) a_2.y(parcel, i, BooleanValue.CREATOR);
                            break;
                        case '\u0006':
                            longValue = (LongValue) a_2.y(parcel, i, LongValue.CREATOR);
                            break;
                        case '\u0007':
                            booleanOption = (BooleanOption) a_2.y(parcel, i, BooleanOption.CREATOR);
                            break;
                        case '\b':
                            nestedDataC = (OptionalNestedDataC) a_2.y(parcel, i, OptionalNestedDataC.CREATOR);
                            break;
                        case '\t':
                            stringValue = (StringValue) a_2.y(parcel, i, StringValue.CREATOR);
                            break;
                        case '\n':
                            booleanFlagData = (BooleanFlagData) a_2.y(parcel, i, BooleanFlagData.CREATOR);
                            break;
                        case '\u000b':
                            byteArrayListData = (ByteArrayListData) a_2.y(parcel, i, ByteArrayListData.CREATOR);
                            break;
                        default:
                            a_2.h0(i, parcel);
                            break;
                    }
                }
                a_2.O(end, parcel);
                return new LargeRecordData(nestedData, itemList, booleanOptionB, booleanValue, longValue, booleanOption, nestedDataC, stringValue, booleanFlagData, byteArrayListData);
            }
            default:
            {
                int end = a_2.k0(parcel);
                boolean flag = false;
                while (parcel.dataPosition() < end) {
                    int i = parcel.readInt();
                    switch ((char) i) {
                        case '\u0001':
                            flag = a_2.W(i, parcel);
                            break;
                        default:
                            a_2.h0(i, parcel);
                            break;
                    }
                }
                a_2.O(end, parcel);
                return new DefaultFlagData(flag);
            }
        }
    }

    @Override
    public final Object[] newArray(int size) {
        switch (type) {
            case 0: return new ParcelWithFlag[size];
            case 1: return new Transport[size];
            case 2: return new StringPairData[size];
            case 3: return new StringIntData[size];
            case 4: return new StringParsedValue[size];
            case 5: return new BooleanValue[size];
            case 6: return new LongValue[size];
            case 7: return new BooleanOption[size];
            case 8: return new BooleanFlagData[size];
            case 9: return new StringValue[size];
            case 10: return new ByteArrayListData[size];
            case 11: return new RegistrationRequest[size];
            case 12: return new CredentialResponse[size];
            case 13: return new KeyHandle[size];
            case 14: return new StringIntegerData[size];
            case 15: return new CompositeRecordC[size];
            case 16: return new RelyingParty[size];
            case 17: return new KeyType[size];
            case 18: return new StringBytesData[size];
            case 19: return new EnumValue[size];
            case 20: return new ParsedTokenValue[size];
            case 21: return new ClientExtensions[size];
            case 22: return new BooleanOptionB[size];
            case 23: return new ParsedNameValue[size];
            case 24: return new ItemListData[size];
            case 25: return new AttestationFormat[size];
            case 26: return new ShortPairData[size];
            case 27: return new Extensions[size];
            case 28: return new LargeRecordData[size];
            default: return new DefaultFlagData[size];
        }
    }
}
