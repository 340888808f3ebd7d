/*
 * Acts as the Java-side client for a .NET runtime. Every public operation (construct, release,
 * method calls, field, property and event access, and polling) packs its operation name and
 * arguments into a CallInfo map and passes it to the private call method. call serializes that map
 * with the binary formatter and sends it over one of two transports: a TcpClientTransport opened
 * to host and port for that single request, or a shared-memory transport that is never opened or
 * closed here. It then deserializes the reply and rethrows it if it is a Throwable. Typed wrappers
 * such as intCall turn string or narrower numeric replies into the requested box before the public
 * method unboxes it. The first call also decides, once, whether to start the override listener
 * created in the constructor.
 */
package com.jalvivik.jnbcore;

import com.jalvivik.jnbcore.clientTransports.ClientTransport;
import com.jalvivik.jnbcore.clientTransports.ClientTransportException;
import com.jalvivik.jnbcore.clientTransports.SharedMemClientTransport;
import com.jalvivik.jnbcore.clientTransports.TcpClientTransport;
import com.jalvivik.jnbcore.formatters.Formatter;
import com.jalvivik.jnbcore.formatters.binary.BinaryFormatter;
import com.jalvivik.jnbcore.server.sharedmem.SharedMemRequestHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * When the constructor returns normally, exactly one of isBinaryServer and isSharedMem is true,
 * because each accepted branch sets one flag and every other branch throws. call chooses its
 * transport from these flags and never changes them.
 */
public class DotNetSideProxy implements IDotNetSideProxy, MessageKeys {
  /**
   * Each constructor path that returns assigns a BinaryFormatter here. call uses the same instance
   * to write the request (serializeCall) and to read the reply (deserializeResponse).
   */
  private Formatter formatter =
      null; /* this is the class that will create a byte stream from the method data */
  /**
   * Set only for the "tcp" protocol. It makes call build, open and close a fresh
   * TcpClientTransport for every request.
   */
  private boolean isBinaryServer = false;
  /**
   * Set either by the shared-memory master check or by the "sharedmem" protocol. In this mode call
   * skips open and close on the transport.
   */
  private boolean isSharedMem = false;
  /**
   * These three are package-private and hold the constructor arguments unchanged. Only the TCP
   * path reads host and port, to open each per-call connection; in shared-memory mode they are
   * stored but never used by call.
   */
  String host = null;
  int port = 0;
  String name = null;
  /**
   * Always created in the constructor, whether or not call later starts it. The proxy passes
   * itself, so the listener holds a reference back to this instance.
   */
  private DotNetOverrideListener dotNetOverrideListener = null;
  /**
   * calledIs11 and is11 cache the result of TargetReporter.is1_1(). The first TCP call sets
   * calledIs11 and stores the answer, so the query runs at most once per proxy; shared-memory
   * calls never make it.
   */
  private boolean calledIs11 = false;
  private boolean is11;
  /**
   * call sets this flag before reading the property, so the run-override-loop setting is consulted
   * only on the first call. Even when that first read says "don't start", no later call checks it
   * again.
   */
  private boolean startedOverrideListener = false;

  /**
   * getName, getHost and getPort return the values stored by the constructor, unchanged.
   */
  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getHost() {
    return host;
  }

  @Override
  public int getPort() {
    return port;
  }

  /** Constructor to create an instance of DotNetSideProxy using the specified host and port. */
  public DotNetSideProxy(String protocol, String host, int port, String name)
      throws DotNetSideException {
    this.host = host;
    this.port = port;
    this.name = name;

    // The listener is created before the mode checks, so it exists whichever branch returns.
    dotNetOverrideListener = new DotNetOverrideListener(this);

    // Shared-memory mode is forced when SharedMemRequestHandler reports .NET as master and has a
    // Java entry set. This wins over the protocol argument, so a null or unknown protocol still
    // succeeds here. If SharedMemRequestHandler can't be loaded, the NoClassDefFoundError is
    // caught and selection falls through to the protocol string.
    try {
      if (SharedMemRequestHandler.dotNetIsMaster && SharedMemRequestHandler.javaEntry != null) {
        formatter = new BinaryFormatter();
        isSharedMem = true;
        return;
      }
    } catch (NoClassDefFoundError e) {
      // this just means we're not in shared mem mode
    }

    // A null protocol throws the CONSTRUCTOR_2 message. "tcp" is compared case-sensitively, so
    // "TCP" falls to the final else and throws. "sharedmem" is compared after lowercasing, so
    // "SharedMem" is accepted.
    if (protocol == null) {
      throw new DotNetSideException(Messages.getString(DOTNETSIDEPROXY_CONSTRUCTOR_2));
    } else if (protocol.equals("tcp")) {
      formatter = new BinaryFormatter();
      isBinaryServer = true;
    } else if (protocol.toLowerCase().equals("sharedmem")) {
      formatter = new BinaryFormatter();
      isSharedMem = true;
    } else {
      throw new DotNetSideException(Messages.getString(DOTNETSIDEPROXY_CONSTRUCTOR));
    }
  }

  @Override
  public void poll() throws Throwable {
    // Uses the one-argument CallInfo, so the request carries only the four base keys. The reply is
    // discarded, but a Throwable reply is still rethrown by call.
    call(new CallInfo("poll"));
  }

  @Override
  public void close() {}

  @Override
  public void synchronizedCall(
      long objID, String methodName, String[] signature, Object[] args) {}

  /* ********** construction ********** */

  @Override
  public JNBDotNetObjID construct(String className, String[] signature, Object[] args)
      throws Throwable {
    // The reply is cast to JNBDotNetObjID. A null reply returns null, and any other non-Throwable
    // type throws ClassCastException at this cast.
    return (JNBDotNetObjID) call(new CallInfo("construct", className, signature, args));
  }

  /* ********** release ********** */

  @Override
  public void release(long objID) throws Throwable {
    // Binds to the (String, long) overload, which boxes the id as a Long under "objID".
    call(new CallInfo("release", objID));
  }

  /* ********** Java-Object methods ********** */

  @Override
  public Object getValue(long objID, boolean isJavaBean) throws Throwable {
    // The reply is returned exactly as deserialized, with no conversion. isJavaBean is sent boxed
    // under "isJavaBean".
    return call(new CallInfo("getValue", objID, isJavaBean));
  }

  @Override
  public Object[] getValueArray(long[] objIDs, boolean isJavaBean) throws Throwable {
    // The whole long[] goes under "objIDs" as one value, so all ids travel in a single request
    // instead of one call per id.
    return (Object[]) call(new CallInfo("getValueArray", objIDs, isJavaBean));
  }

  /* ********** static method calls ********** */

  @Override
  public void voidStaticCall(String className, String methodName, String[] signature, Object[] args)
      throws Throwable {
    // Binds to the five-argument static-call CallInfo. That stores the .NET method name under
    // "methodName", while the proxy operation name ("voidStaticCall") goes under
    // "targetMethodName".
    call(new CallInfo("voidStaticCall", className, methodName, signature, args));
  }

  @Override
  public int intStaticCall(String className, String methodName, String[] signature, Object[] args)
      throws Throwable {
    // Each typed static call goes through a converter such as intCall and then unboxes the result.
    // For example, a reply of the string "7" becomes Integer 7 and the method returns 7. A null
    // reply makes the unboxing call throw NullPointerException.
    return (intCall(new CallInfo("intStaticCall", className, methodName, signature, args))).intValue();
  }

  @Override
  public short shortStaticCall(
      String className, String methodName, String[] signature, Object[] args) throws Throwable {
    return (shortCall(new CallInfo("shortStaticCall", className, methodName, signature, args))).shortValue();
  }

  @Override
  public long longStaticCall(String className, String methodName, String[] signature, Object[] args)
      throws Throwable {
    return (longCall(new CallInfo("longStaticCall", className, methodName, signature, args))).longValue();
  }

  @Override
  public float floatStaticCall(
      String className, String methodName, String[] signature, Object[] args) throws Throwable {
    return (floatCall(new CallInfo("floatStaticCall", className, methodName, signature, args))).floatValue();
  }

  @Override
  public double doubleStaticCall(
      String className, String methodName, String[] signature, Object[] args) throws Throwable {
    return (doubleCall(new CallInfo("doubleStaticCall", className, methodName, signature, args))).doubleValue();
  }

  @Override
  public char charStaticCall(String className, String methodName, String[] signature, Object[] args)
      throws Throwable {
    // charCall accepts String, Short, Integer or Character replies, so the .NET side may send a
    // char as a numeric code.
    return (charCall(new CallInfo("charStaticCall", className, methodName, signature, args))).charValue();
  }

  @Override
  public byte byteStaticCall(String className, String methodName, String[] signature, Object[] args)
      throws Throwable {
    // byteCall also accepts a Short reply and narrows it to a byte.
    return (byteCall(new CallInfo("byteStaticCall", className, methodName, signature, args))).byteValue();
  }

  @Override
  public boolean booleanStaticCall(
      String className, String methodName, String[] signature, Object[] args) throws Throwable {
    return (boolCall(new CallInfo("booleanStaticCall", className, methodName, signature, args))).booleanValue();
  }

  @Override
  public Object objectStaticCall(
      String className, String methodName, String[] signature, Object[] args) throws Throwable {
    // Unlike the typed variants, the reply is returned unconverted.
    return call(new CallInfo("objectStaticCall", className, methodName, signature, args));
  }

  @Override
  public Hashtable refOutStaticCall(
      String className, String methodName, String[] signature, Object[] args) throws Throwable {
    // The reply is cast to Hashtable; any other non-null, non-Throwable reply throws
    // ClassCastException here.
    return (Hashtable) call(new CallInfo("refOutStaticCall", className, methodName, signature, args));
  }

  /* ********** virtual method calls ********** */

  @Override
  public void voidVirtualCall(long objID, String methodName, String[] signature, Object[] args)
      throws Throwable {
    // Virtual calls mirror the static ones but name the target by objID. They bind to the (String,
    // long, String, String[], Object) overload, which stores the id as a Long under "objID".
    call(new CallInfo("voidVirtualCall", objID, methodName, signature, args));
  }

  @Override
  public int intVirtualCall(long objID, String methodName, String[] signature, Object[] args)
      throws Throwable {
    // Converted by the same intCall rules as intStaticCall, then unboxed.
    return (intCall(new CallInfo("intVirtualCall", objID, methodName, signature, args))).intValue();
  }

  @Override
  public short shortVirtualCall(long objID, String methodName, String[] signature, Object[] args)
      throws Throwable {
    return (shortCall(new CallInfo("shortVirtualCall", objID, methodName, signature, args))).shortValue();
  }

  @Override
  public long longVirtualCall(long objID, String methodName, String[] signature, Object[] args)
      throws Throwable {
    return (longCall(new CallInfo("longVirtualCall", objID, methodName, signature, args))).longValue();
  }

  @Override
  public float floatVirtualCall(long objID, String methodName, String[] signature, Object[] args)
      throws Throwable {
    return (floatCall(new CallInfo("floatVirtualCall", objID, methodName, signature, args))).floatValue();
  }

  @Override
  public double doubleVirtualCall(long objID, String methodName, String[] signature, Object[] args)
      throws Throwable {
    return (doubleCall(new CallInfo("doubleVirtualCall", objID, methodName, signature, args))).doubleValue();
  }

  @Override
  public char charVirtualCall(long objID, String methodName, String[] signature, Object[] args)
      throws Throwable {
    return (charCall(new CallInfo("charVirtualCall", objID, methodName, signature, args))).charValue();
  }

  @Override
  public byte byteVirtualCall(long objID, String methodName, String[] signature, Object[] args)
      throws Throwable {
    return (byteCall(new CallInfo("byteVirtualCall", objID, methodName, signature, args))).byteValue();
  }

  @Override
  public boolean booleanVirtualCall(long objID, String methodName, String[] signature, Object[] args)
      throws Throwable {
    // boolCall's string rule applies here: only "true", in any case, yields true.
    return (boolCall(new CallInfo("booleanVirtualCall", objID, methodName, signature, args))).booleanValue();
  }

  @Override
  public Object objectVirtualCall(long objID, String methodName, String[] signature, Object[] args)
      throws Throwable {
    return call(new CallInfo("objectVirtualCall", objID, methodName, signature, args));
  }

  @Override
  public Hashtable refOutVirtualCall(long objID, String methodName, String[] signature, Object[] args)
      throws Throwable {
    // Same Hashtable cast as refOutStaticCall, but the target is an object id.
    return (Hashtable) call(new CallInfo("refOutVirtualCall", objID, methodName, signature, args));
  }

  /* ********** instance field getters ********** */

  @Override
  public int getIntInstanceField(long objID, String fieldName) throws Throwable {
    // The primitive field getters use the three-argument (String, long, String) overload, which
    // sends only objID and fieldName. No signature is sent, unlike getObjectInstanceField.
    return (intCall(new CallInfo("getIntInstanceField", objID, fieldName))).intValue();
  }

  @Override
  public short getShortInstanceField(long objID, String fieldName) throws Throwable {
    return (shortCall(new CallInfo("getShortInstanceField", objID, fieldName))).shortValue();
  }

  @Override
  public long getLongInstanceField(long objID, String fieldName) throws Throwable {
    return (longCall(new CallInfo("getLongInstanceField", objID, fieldName))).longValue();
  }

  @Override
  public float getFloatInstanceField(long objID, String fieldName) throws Throwable {
    return (floatCall(new CallInfo("getFloatInstanceField", objID, fieldName))).floatValue();
  }

  @Override
  public double getDoubleInstanceField(long objID, String fieldName) throws Throwable {
    return (doubleCall(new CallInfo("getDoubleInstanceField", objID, fieldName))).doubleValue();
  }

  @Override
  public char getCharInstanceField(long objID, String fieldName) throws Throwable {
    // A reply such as the string "65" is read as a char code and becomes 'A'; see charCall.
    return (charCall(new CallInfo("getCharInstanceField", objID, fieldName))).charValue();
  }

  @Override
  public byte getByteInstanceField(long objID, String fieldName) throws Throwable {
    return (byteCall(new CallInfo("getByteInstanceField", objID, fieldName))).byteValue();
  }

  @Override
  public boolean getBooleanInstanceField(long objID, String fieldName) throws Throwable {
    return (boolCall(new CallInfo("getBooleanInstanceField", objID, fieldName))).booleanValue();
  }

  @Override
  public Object getObjectInstanceField(long objID, String fieldName, String signature)
      throws Throwable {
    // Binds to the (String, long, String, String) overload, which adds "signature" next to objID
    // and fieldName. The reply is returned unconverted.
    return call(new CallInfo("getObjectInstanceField", objID, fieldName, signature));
  }

  /* ********** instance field setters ********** */

  @Override
  public void setIntInstanceField(long objID, String fieldName, String signature, int value)
      throws Throwable {
    // The primitive is boxed so it fits the Object slot of the (String, long, String, String,
    // Object) overload, which stores it under "val".
    call(new CallInfo("setIntInstanceField", objID, fieldName, signature, new Integer(value)));
  }

  @Override
  public void setShortInstanceField(
      long objID, String fieldName, String signature, short value) throws Throwable {
    call(new CallInfo("setShortInstanceField", objID, fieldName, signature, new Short(value)));
  }

  @Override
  public void setLongInstanceField(long objID, String fieldName, String signature, long value)
      throws Throwable {
    call(new CallInfo("setLongInstanceField", objID, fieldName, signature, new Long(value)));
  }

  @Override
  public void setFloatInstanceField(
      long objID, String fieldName, String signature, float value) throws Throwable {
    call(new CallInfo("setFloatInstanceField", objID, fieldName, signature, new Float(value)));
  }

  @Override
  public void setDoubleInstanceField(
      long objID, String fieldName, String signature, double value) throws Throwable {
    call(new CallInfo("setDoubleInstanceField", objID, fieldName, signature, new Double(value)));
  }

  @Override
  public void setCharInstanceField(
      long objID, String fieldName, String signature, char value) throws Throwable {
    call(new CallInfo("setCharInstanceField", objID, fieldName, signature, new Character(value)));
  }

  @Override
  public void setByteInstanceField(
      long objID, String fieldName, String signature, byte value) throws Throwable {
    call(new CallInfo("setByteInstanceField", objID, fieldName, signature, new Byte(value)));
  }

  @Override
  public void setBooleanInstanceField(
      long objID, String fieldName, String signature, boolean value) throws Throwable {
    call(new CallInfo("setBooleanInstanceField", objID, fieldName, signature, new Boolean(value)));
  }

  @Override
  public void setObjectInstanceField(
      long objID, String fieldName, String signature, Object value) throws Throwable {
    // Same overload as the primitive setters; the value is stored under "val" as given.
    call(new CallInfo("setObjectInstanceField", objID, fieldName, signature, value));
  }

  /* ********** static field getters ********** */

  @Override
  public int getIntStaticField(String className, String fieldName, Object[] genericParams)
      throws Throwable {
    // Static field getters name the target by className and send the genericParams array under
    // "genericParams". They bind to the four-argument (String, String, String, Object[]) overload.
    return (intCall(new CallInfo("getIntStaticField", className, fieldName, genericParams))).intValue();
  }

  @Override
  public short getShortStaticField(String className, String fieldName, Object[] genericParams)
      throws Throwable {
    return (shortCall(new CallInfo("getShortStaticField", className, fieldName, genericParams))).shortValue();
  }

  @Override
  public long getLongStaticField(String className, String fieldName, Object[] genericParams)
      throws Throwable {
    return (longCall(new CallInfo("getLongStaticField", className, fieldName, genericParams))).longValue();
  }

  @Override
  public float getFloatStaticField(String className, String fieldName, Object[] genericParams)
      throws Throwable {
    return (floatCall(new CallInfo("getFloatStaticField", className, fieldName, genericParams))).floatValue();
  }

  @Override
  public double getDoubleStaticField(String className, String fieldName, Object[] genericParams)
      throws Throwable {
    return (doubleCall(new CallInfo("getDoubleStaticField", className, fieldName, genericParams))).doubleValue();
  }

  @Override
  public char getCharStaticField(String className, String fieldName, Object[] genericParams)
      throws Throwable {
    return (charCall(new CallInfo("getCharStaticField", className, fieldName, genericParams))).charValue();
  }

  @Override
  public byte getByteStaticField(String className, String fieldName, Object[] genericParams)
      throws Throwable {
    return (byteCall(new CallInfo("getByteStaticField", className, fieldName, genericParams))).byteValue();
  }

  @Override
  public boolean getBooleanStaticField(String className, String fieldName, Object[] genericParams)
      throws Throwable {
    return (boolCall(new CallInfo("getBooleanStaticField", className, fieldName, genericParams))).booleanValue();
  }

  @Override
  public Object getObjectStaticField(
      String className, String fieldName, Object[] genericParams, String signature)
      throws Throwable {
    // With genericParams before signature, this argument list fits only the five-argument overload
    // that ends in String. It can't fit the static-field-setter overload, whose fourth parameter
    // is a String.
    return call(new CallInfo("getObjectStaticField", className, fieldName, genericParams, signature));
  }

  /* ********** static field setters ********** */

  @Override
  public void setIntStaticField(
      String className,
      String fieldName,
      String signature,
      int value,
      Object[] genericParams)
      throws Throwable {
    // Static field setters bind to the six-argument overload that stores "val" and "genericParams"
    // together with className, fieldName and signature.
    call(
        new CallInfo(
            "setIntStaticField", className, fieldName, signature, new Integer(value), genericParams));
  }

  @Override
  public void setShortStaticField(
      String className,
      String fieldName,
      String signature,
      short value,
      Object[] genericParams)
      throws Throwable {
    call(
        new CallInfo(
            "setShortStaticField", className, fieldName, signature, new Short(value), genericParams));
  }

  @Override
  public void setLongStaticField(
      String className,
      String fieldName,
      String signature,
      long value,
      Object[] genericParams)
      throws Throwable {
    call(
        new CallInfo(
            "setLongStaticField", className, fieldName, signature, new Long(value), genericParams));
  }

  @Override
  public void setFloatStaticField(
      String className,
      String fieldName,
      String signature,
      float value,
      Object[] genericParams)
      throws Throwable {
    call(
        new CallInfo(
            "setFloatStaticField", className, fieldName, signature, new Float(value), genericParams));
  }

  @Override
  public void setDoubleStaticField(
      String className,
      String fieldName,
      String signature,
      double value,
      Object[] genericParams)
      throws Throwable {
    call(
        new CallInfo(
            "setDoubleStaticField",
            className,
            fieldName,
            signature,
            new Double(value),
            genericParams));
  }

  @Override
  public void setCharStaticField(
      String className,
      String fieldName,
      String signature,
      char value,
      Object[] genericParams)
      throws Throwable {
    call(
        new CallInfo(
            "setCharStaticField",
            className,
            fieldName,
            signature,
            new Character(value),
            genericParams));
  }

  @Override
  public void setByteStaticField(
      String className,
      String fieldName,
      String signature,
      byte value,
      Object[] genericParams)
      throws Throwable {
    call(
        new CallInfo(
            "setByteStaticField", className, fieldName, signature, new Byte(value), genericParams));
  }

  @Override
  public void setBooleanStaticField(
      String className,
      String fieldName,
      String signature,
      boolean value,
      Object[] genericParams)
      throws Throwable {
    call(
        new CallInfo(
            "setBooleanStaticField",
            className,
            fieldName,
            signature,
            new Boolean(value),
            genericParams));
  }

  @Override
  public void setObjectStaticField(
      String className,
      String fieldName,
      String signature,
      Object value,
      Object[] genericParams)
      throws Throwable {
    // An Object value fills the same "val" slot, so this call binds to the same overload as the
    // primitive static setters.
    call(
        new CallInfo(
            "setObjectStaticField", className, fieldName, signature, value, genericParams));
  }

  /* ********** instance property getters ********** */

  @Override
  public int getIntInstanceProperty(
      long objID, String propertyName, String[] signature, Object[] indexes) throws Throwable {
    // The literal true only selects the instance-property-getter overload; it isn't stored in the
    // map. Without it, (String, long, String, String[], Object[]) would bind to the virtual-call
    // constructor, putting the property name under "methodName" and the indexes under "args".
    return (intCall(new CallInfo("getIntInstanceProperty", true, objID, propertyName, signature, indexes))).intValue();
  }

  @Override
  public short getShortInstanceProperty(
      long objID, String propertyName, String[] signature, Object[] indexes) throws Throwable {
    return (shortCall(new CallInfo(
                "getShortInstanceProperty", true, objID, propertyName, signature, indexes))).shortValue();
  }

  @Override
  public long getLongInstanceProperty(
      long objID, String propertyName, String[] signature, Object[] indexes) throws Throwable {
    return (longCall(new CallInfo("getLongInstanceProperty", true, objID, propertyName, signature, indexes))).longValue();
  }

  @Override
  public float getFloatInstanceProperty(
      long objID, String propertyName, String[] signature, Object[] indexes) throws Throwable {
    // The reply goes through floatCall, so a string such as "1.5" is parsed to 1.5f before
    // unboxing.
    return (floatCall(new CallInfo("getFloatInstanceProperty", true, objID, propertyName, signature, indexes))).floatValue();
  }

  @Override
  public double getDoubleInstanceProperty(
      long objID, String propertyName, String[] signature, Object[] indexes) throws Throwable {
    return (doubleCall(new CallInfo(
                "getDoubleInstanceProperty", true, objID, propertyName, signature, indexes))).doubleValue();
  }

  @Override
  public char getCharInstanceProperty(
      long objID, String propertyName, String[] signature, Object[] indexes) throws Throwable {
    return (charCall(new CallInfo("getCharInstanceProperty", true, objID, propertyName, signature, indexes))).charValue();
  }

  @Override
  public byte getByteInstanceProperty(
      long objID, String propertyName, String[] signature, Object[] indexes) throws Throwable {
    return (byteCall(new CallInfo("getByteInstanceProperty", true, objID, propertyName, signature, indexes))).byteValue();
  }

  @Override
  public boolean getBooleanInstanceProperty(
      long objID, String propertyName, String[] signature, Object[] indexes) throws Throwable {
    return (boolCall(new CallInfo("getBooleanInstanceProperty", true, objID, propertyName, signature, indexes))).booleanValue();
  }

  @Override
  public Object getObjectInstanceProperty(
      long objID,
      String propertyName,
      String signature,
      String[] indexSignature,
      Object[] indexes)
      throws Throwable {
    // Sends both the single signature string and the indexSignature array, plus indexes, through
    // the seven-parameter getter overload that starts with the boolean marker.
    return call(new CallInfo(
            "getObjectInstanceProperty", true, objID, propertyName, signature, indexSignature, indexes));
  }

  /* ********** instance property setters ********** */

  @Override
  public void setIntInstanceProperty(
      long objID,
      String propertyName,
      String signature,
      int value,
      String[] indexSignature,
      Object[] indexes)
      throws Throwable {
    // Instance property setters bind to the seven-argument (String, long, String, String, Object,
    // String[], Object[]) overload. It stores the boxed value under "val" next to "indexSignature"
    // and "indexes".
    call(new CallInfo(
            "setIntInstanceProperty",
            objID,
            propertyName,
            signature,
            new Integer(value),
            indexSignature,
            indexes));
  }

  @Override
  public void setShortInstanceProperty(
      long objID,
      String propertyName,
      String signature,
      short value,
      String[] indexSignature,
      Object[] indexes)
      throws Throwable {
    call(new CallInfo(
            "setShortInstanceProperty",
            objID,
            propertyName,
            signature,
            new Short(value),
            indexSignature,
            indexes));
  }

  @Override
  public void setLongInstanceProperty(
      long objID,
      String propertyName,
      String signature,
      long value,
      String[] indexSignature,
      Object[] indexes)
      throws Throwable {
    call(new CallInfo(
            "setLongInstanceProperty",
            objID,
            propertyName,
            signature,
            new Long(value),
            indexSignature,
            indexes));
  }

  @Override
  public void setFloatInstanceProperty(
      long objID,
      String propertyName,
      String signature,
      float value,
      String[] indexSignature,
      Object[] indexes)
      throws Throwable {
    call(new CallInfo(
            "setFloatInstanceProperty",
            objID,
            propertyName,
            signature,
            new Float(value),
            indexSignature,
            indexes));
  }

  @Override
  public void setDoubleInstanceProperty(
      long objID,
      String propertyName,
      String signature,
      double value,
      String[] indexSignature,
      Object[] indexes)
      throws Throwable {
    call(new CallInfo(
            "setDoubleInstanceProperty",
            objID,
            propertyName,
            signature,
            new Double(value),
            indexSignature,
            indexes));
  }

  @Override
  public void setCharInstanceProperty(
      long objID,
      String propertyName,
      String signature,
      char value,
      String[] indexSignature,
      Object[] indexes)
      throws Throwable {
    call(new CallInfo(
            "setCharInstanceProperty",
            objID,
            propertyName,
            signature,
            new Character(value),
            indexSignature,
            indexes));
  }

  @Override
  public void setByteInstanceProperty(
      long objID,
      String propertyName,
      String signature,
      byte value,
      String[] indexSignature,
      Object[] indexes)
      throws Throwable {
    call(new CallInfo(
            "setByteInstanceProperty",
            objID,
            propertyName,
            signature,
            new Byte(value),
            indexSignature,
            indexes));
  }

  @Override
  public void setBooleanInstanceProperty(
      long objID,
      String propertyName,
      String signature,
      boolean value,
      String[] indexSignature,
      Object[] indexes)
      throws Throwable {
    call(new CallInfo(
            "setBooleanInstanceProperty",
            objID,
            propertyName,
            signature,
            new Boolean(value),
            indexSignature,
            indexes));
  }

  @Override
  public void setObjectInstanceProperty(
      long objID,
      String propertyName,
      String signature,
      Object value,
      String[] indexSignature,
      Object[] indexes)
      throws Throwable {
    // An Object value uses the same overload and keys as the primitive instance property setters.
    call(new CallInfo(
            "setObjectInstanceProperty",
            objID,
            propertyName,
            signature,
            value,
            indexSignature,
            indexes));
  }

  /* ********** static property getters ********** */

  @Override
  public int getIntStaticProperty(
      String className, String propertyName, String[] signature, Object[] indexes)
      throws Throwable {
    // The true marker works as it does for instance properties. Without it, (String, String,
    // String, String[], Object[]) would bind to the static-call constructor instead.
    return (intCall(new CallInfo("getIntStaticProperty", true, className, propertyName, signature, indexes))).intValue();
  }

  @Override
  public short getShortStaticProperty(
      String className, String propertyName, String[] signature, Object[] indexes)
      throws Throwable {
    return (shortCall(new CallInfo("getShortStaticProperty", true, className, propertyName, signature, indexes))).shortValue();
  }

  @Override
  public long getLongStaticProperty(
      String className, String propertyName, String[] signature, Object[] indexes)
      throws Throwable {
    return (longCall(new CallInfo("getLongStaticProperty", true, className, propertyName, signature, indexes))).longValue();
  }

  @Override
  public float getFloatStaticProperty(
      String className, String propertyName, String[] signature, Object[] indexes)
      throws Throwable {
    return (floatCall(new CallInfo("getFloatStaticProperty", true, className, propertyName, signature, indexes))).floatValue();
  }

  @Override
  public double getDoubleStaticProperty(
      String className, String propertyName, String[] signature, Object[] indexes)
      throws Throwable {
    return (doubleCall(new CallInfo("getDoubleStaticProperty", true, className, propertyName, signature, indexes))).doubleValue();
  }

  @Override
  public char getCharStaticProperty(
      String className, String propertyName, String[] signature, Object[] indexes)
      throws Throwable {
    return (charCall(new CallInfo("getCharStaticProperty", true, className, propertyName, signature, indexes))).charValue();
  }

  @Override
  public byte getByteStaticProperty(
      String className, String propertyName, String[] signature, Object[] indexes)
      throws Throwable {
    return (byteCall(new CallInfo("getByteStaticProperty", true, className, propertyName, signature, indexes))).byteValue();
  }

  @Override
  public boolean getBooleanStaticProperty(
      String className, String propertyName, String[] signature, Object[] indexes)
      throws Throwable {
    return (boolCall(new CallInfo("getBooleanStaticProperty", true, className, propertyName, signature, indexes))).booleanValue();
  }

  @Override
  public Object getObjectStaticProperty(
      String className,
      String propertyName,
      String signature,
      String[] indexSignature,
      Object[] indexes)
      throws Throwable {
    // No marker is needed. The static-field-setter overload (…, String, Object, Object[]) also
    // accepts these arguments, but Java picks the more specific static-property overload, whose
    // fifth parameter is String[]. So the array lands under "indexSignature".
    return call(new CallInfo(
            "getObjectStaticProperty", className, propertyName, signature, indexSignature, indexes));
  }

  /* ********** static property setters ********** */

  @Override
  public void setIntStaticProperty(
      String className,
      String propertyName,
      String signature,
      int value,
      String[] indexSignature,
      Object[] indexes)
      throws Throwable {
    // Static property setters bind to the seven-argument overload that starts with className. It
    // stores the same keys as the instance setters, with "className" in place of "objID".
    call(new CallInfo(
            "setIntStaticProperty",
            className,
            propertyName,
            signature,
            new Integer(value),
            indexSignature,
            indexes));
  }

  @Override
  public void setShortStaticProperty(
      String className,
      String propertyName,
      String signature,
      short value,
      String[] indexSignature,
      Object[] indexes)
      throws Throwable {
    call(new CallInfo(
            "setShortStaticProperty",
            className,
            propertyName,
            signature,
            new Short(value),
            indexSignature,
            indexes));
  }

  @Override
  public void setLongStaticProperty(
      String className,
      String propertyName,
      String signature,
      long value,
      String[] indexSignature,
      Object[] indexes)
      throws Throwable {
    call(new CallInfo(
            "setLongStaticProperty",
            className,
            propertyName,
            signature,
            new Long(value),
            indexSignature,
            indexes));
  }

  @Override
  public void setFloatStaticProperty(
      String className,
      String propertyName,
      String signature,
      float value,
      String[] indexSignature,
      Object[] indexes)
      throws Throwable {
    call(new CallInfo(
            "setFloatStaticProperty",
            className,
            propertyName,
            signature,
            new Float(value),
            indexSignature,
            indexes));
  }

  @Override
  public void setDoubleStaticProperty(
      String className,
      String propertyName,
      String signature,
      double value,
      String[] indexSignature,
      Object[] indexes)
      throws Throwable {
    call(new CallInfo(
            "setDoubleStaticProperty",
            className,
            propertyName,
            signature,
            new Double(value),
            indexSignature,
            indexes));
  }

  @Override
  public void setCharStaticProperty(
      String className,
      String propertyName,
      String signature,
      char value,
      String[] indexSignature,
      Object[] indexes)
      throws Throwable {
    call(new CallInfo(
            "setCharStaticProperty",
            className,
            propertyName,
            signature,
            new Character(value),
            indexSignature,
            indexes));
  }

  @Override
  public void setByteStaticProperty(
      String className,
      String propertyName,
      String signature,
      byte value,
      String[] indexSignature,
      Object[] indexes)
      throws Throwable {
    call(new CallInfo(
            "setByteStaticProperty",
            className,
            propertyName,
            signature,
            new Byte(value),
            indexSignature,
            indexes));
  }

  @Override
  public void setBooleanStaticProperty(
      String className,
      String propertyName,
      String signature,
      boolean value,
      String[] indexSignature,
      Object[] indexes)
      throws Throwable {
    call(new CallInfo(
            "setBooleanStaticProperty",
            className,
            propertyName,
            signature,
            new Boolean(value),
            indexSignature,
            indexes));
  }

  @Override
  public void setObjectStaticProperty(
      String className,
      String propertyName,
      String signature,
      Object value,
      String[] indexSignature,
      Object[] indexes)
      throws Throwable {
    // An Object value uses the same overload as the primitive static property setters.
    call(new CallInfo(
            "setObjectStaticProperty",
            className,
            propertyName,
            signature,
            value,
            indexSignature,
            indexes));
  }

  /* ********** Event methods ********** */

  @Override
  public void addStaticEvent(String className, String eventName, String signature, Object value)
      throws Throwable {
    // These arguments bind to the static-field-setter CallInfo overload. The event name therefore
    // travels under "fieldName" and the value under "val". In the map, only the operation name in
    // "targetMethodName" tells this request apart from a field set.
    call(new CallInfo("addStaticEvent", className, eventName, signature, value));
  }

  @Override
  public void addInstanceEvent(long objID, String eventName, String signature, Object value)
      throws Throwable {
    // Binds to the instance-field-setter overload: the id as a Long under "objID", then the event
    // name under "fieldName" and the value under "val".
    call(new CallInfo("addInstanceEvent", objID, eventName, signature, value));
  }

  @Override
  public void removeStaticEvent(
      String className, String eventName, String signature, Object value) throws Throwable {
    // Uses the same key layout as addStaticEvent; only the operation name differs.
    call(new CallInfo("removeStaticEvent", className, eventName, signature, value));
  }

  @Override
  public void removeInstanceEvent(long objID, String eventName, String signature, Object value)
      throws Throwable {
    // Uses the same key layout as addInstanceEvent; only the operation name differs.
    call(new CallInfo("removeInstanceEvent", objID, eventName, signature, value));
  }

  /* ********** the call method ********** */

  private Object call(CallInfo callInfo) throws Throwable {
    // This runs once per proxy, on the first call of any kind, before any transport is created.
    if (!startedOverrideListener) {
      startedOverrideListener = true;
      // The value comes from JavaSideProperties, falling back to a default. Only the string
      // "true", in any case, starts the listener.
      if ("true"
          .equalsIgnoreCase(
              JavaSideProperties.getFromPropertiesOrSystem(
                  PropertiesConstants.NSIDE_RUNOVERRIDELOOP,
                  PropertiesConstants.NSIDE_RUNOVERRIDELOOP_DEFAULT))) {
        dotNetOverrideListener.start();
      }
    }

    // A new transport object is created for every call; no connection is kept between calls.
    ClientTransport transport = null;
    if (isBinaryServer) {
      transport = new TcpClientTransport();

      // The TargetReporter query runs only on the first TCP call; later calls reuse is11.
      if (!calledIs11) {
        calledIs11 = true;
        is11 = TargetReporter.is1_1();
      }

      // don't compress for 1.1 targets
      if (is11) {
        // Because each call builds a fresh transport, dontCompress has to be applied on every
        // call, which is why the cached is11 is checked each time.
        transport.dontCompress();
      }
    } else if (isSharedMem) {
      // A new shared-memory transport is created per call too, but the code below neither opens
      // nor closes it.
      transport = new SharedMemClientTransport();
    } else {
      // Reached only if neither mode flag is set, which a normally constructed instance never has.
      throw new DotNetSideException(Messages.getString(DOTNETSIDEPROXY_CALL_1));
    }

    // Only the TCP transport is opened, to the stored host and port. An open failure is rethrown
    // as DotNetSideException with the ClientTransportException kept as its cause.
    try {
      if (!isSharedMem) {
        transport.open(host, port);
      }
    } catch (ClientTransportException e) {
      throw new DotNetSideException(Messages.getString(DOTNETSIDEPROXY_CALL_2), e);
    }

    try {
      // The whole request is serialized into memory first, then sent in one sendRequest along with
      // the proxy operation name.
      ByteArrayOutputStream requestBA = new ByteArrayOutputStream();
      formatter.serializeCall(requestBA, callInfo);
      transport.sendRequest(requestBA, callInfo.getMethodName());
      if (transport.isSocketBased()) {
        // Socket-based transports yield the thread after sending and before reading the reply.
        Thread.yield();
      }
      ByteArrayInputStream responseBA = transport.getResponse();
      Object returnValue = formatter.deserializeResponse(responseBA);
      // Failures on the .NET side come back as deserialized Throwable objects. They are thrown
      // unchanged, so callers receive them as exceptions from this method, never as return values.
      if (returnValue instanceof Throwable) {
        throw (Throwable) returnValue;
      }
      return returnValue;
    } finally {
      // The finally block closes the TCP transport whether the call returned normally or threw,
      // including when a remote Throwable is rethrown. The shared-memory transport is left open.
      if (!isSharedMem) {
        transport.close();
      }
    }
  }

  /* ********** assorted wrapping methods ********** */

  private Integer intCall(CallInfo callInfo) throws Throwable {
    // A String reply is parsed: "42" becomes Integer 42, while "abc" or "3000000000" (beyond int
    // range) throws NumberFormatException. A null reply passes through as null, and any other
    // non-Integer type throws ClassCastException.
    Object iO = call(callInfo);
    Integer i = null;
    if (iO instanceof String) {
      i = new Integer((String) iO);
    } else {
      i = (Integer) iO;
    }
    return i;
  }

  private Short shortCall(CallInfo callInfo) throws Throwable {
    // Works like intCall but parses a short, so "40000" throws NumberFormatException because it
    // exceeds 32767.
    Object iO = call(callInfo);
    Short i = null;
    if (iO instanceof String) {
      i = new Short((String) iO);
    } else {
      i = (Short) iO;
    }
    return i;
  }

  private Long longCall(CallInfo callInfo) throws Throwable {
    // Parses a long from a String reply; any other reply must already be a Long or null.
    Object iO = call(callInfo);
    Long i = null;
    if (iO instanceof String) {
      i = new Long((String) iO);
    } else {
      i = (Long) iO;
    }
    return i;
  }

  private Float floatCall(CallInfo callInfo) throws Throwable {
    // Parses a float from a String reply, so "1.5" becomes 1.5f; any other reply must be a Float
    // or null.
    Object iO = call(callInfo);
    Float i = null;
    if (iO instanceof String) {
      i = new Float((String) iO);
    } else {
      i = (Float) iO;
    }
    return i;
  }

  private Double doubleCall(CallInfo callInfo) throws Throwable {
    // Parses a double from a String reply; any other reply must be a Double or null.
    Object iO = call(callInfo);
    Double i = null;
    if (iO instanceof String) {
      i = new Double((String) iO);
    } else {
      i = (Double) iO;
    }
    return i;
  }

  private Character charCall(CallInfo callInfo) throws Throwable {
    // A string is first tried as a numeric code: "65" becomes 'A'. If parsing fails, the first
    // character is used, so "x" and "xy" both become 'x'. An empty string fails both steps and
    // throws StringIndexOutOfBoundsException from charAt.
    Object iO = call(callInfo);
    Character ch = null;
    if (iO instanceof String) {
      // a numeric string is a char code, otherwise take the first character
      try {
        int c = Integer.parseInt((String) iO);
        ch = new Character((char) c);
      } catch (NumberFormatException e) {
        ch = new Character(((String) iO).charAt(0));
      }
    } else if (iO instanceof Short) {
      ch = new Character((char) ((Short) iO).shortValue());
    } else if (iO instanceof Integer) {
      ch = new Character((char) ((Integer) iO).intValue());
    } else {
      // Any other reply must be a Character or null, or the cast throws ClassCastException.
      ch = (Character) iO;
    }
    return ch;
  }

  private Byte byteCall(CallInfo callInfo) throws Throwable {
    Object iO = call(callInfo);
    Byte i = null;
    if (iO instanceof String) {
      // A String reply must fit a signed byte: "127" works, while "200" throws
      // NumberFormatException.
      i = new Byte((String) iO);
    } else if (iO instanceof Short) {
      // A Short reply is narrowed without a range check, so Short 200 becomes (byte) −56.
      i = new Byte((byte) ((Short) iO).shortValue());
    } else {
      i = (Byte) iO;
    }
    return i;
  }

  private Boolean boolCall(CallInfo callInfo) throws Throwable {
    Object iO = call(callInfo);
    Boolean i = null;
    if (iO instanceof String) {
      // new Boolean(String) is true only for "true", ignoring case, so "1" or "yes" gives false
      // rather than an error.
      i = new Boolean((String) iO);
    } else {
      i = (Boolean) iO;
    }
    return i;
  }

  /* ********** CallInfo ********** */

  /** the class used for the method call data */
  private static class CallInfo extends HashMap {
    /**
     * A copy of the proxy operation name, read by call for sendRequest. It differs from the
     * "methodName" map key, which the call constructors fill with the target .NET method name.
     */
    private String methodName = null;

    @Override
    public String toString() {
      // Builds one "callInfo[key] = value" line per entry, in HashMap iteration order. Array
      // values print in their default Object.toString form, not element by element.
      String ret = "";
      Object[] keys = keySet().toArray();
      for (int i = 0; i < keys.length; i++) {
        ret += "callInfo[" + keys[i] + "] = " + get(keys[i]) + "\n";
      }
      return ret;
    }

    public String getMethodName() {
      return methodName;
    }

    /* ********** special ********** */

    private CallInfo(String methodName) {
      // Every other constructor runs this first, so every request carries the same four base keys.
      // The method ID is looked up by operation name, the target ID is always the one registered
      // for "/JNBDotNetDispatcher", and "isThreadTrue" is always false.
      this.methodName = methodName;
      put("targetMethodName", methodName);
      put("targetMethodID", JNBDispatchMap.getMethodIDasInteger(methodName));
      put("targetObjectID", JNBDispatchMap.getTargetID("/JNBDotNetDispatcher"));
      put("isThreadTrue", new Boolean(false));
    }

    /* ********** construction/release ********** */

    public CallInfo(
        String methodName, String className, String[] signature, Object args) {
      // The overloads below differ only in parameter types. The static types at each call site
      // choose the overload, and that choice decides which keys the request carries.
      this(methodName);
      put("className", className);
      put("signature", signature);
      put("args", args);
    }

    public CallInfo(String methodName, long objID) {
      this(methodName);
      // Object ids are boxed as Long in every objID overload, so the map holds only objects.
      put("objID", new Long(objID));
    }

    /* ********** Java-Object methods ********** */

    public CallInfo(String methodName, long objID, boolean isJavaBean) {
      this(methodName);
      put("objID", new Long(objID));
      put("isJavaBean", new Boolean(isJavaBean));
    }

    public CallInfo(String methodName, long[] objIDs, boolean isJavaBean) {
      this(methodName);
      // The array is stored as one map value under "objIDs", not expanded into separate entries.
      put("objIDs", objIDs);
      put("isJavaBean", new Boolean(isJavaBean));
    }

    /* ********** static method calls ********** */

    public CallInfo(
        String methodName,
        String className,
        String targetMethodName,
        String[] signature,
        Object args) {
      this(methodName);
      put("className", className);
      // The target method name goes under "methodName"; the operation name is already in
      // "targetMethodName" from the base constructor.
      put("methodName", targetMethodName);
      put("signature", signature);
      put("args", args);
    }

    /* ********** virtual method calls ********** */

    public CallInfo(
        String methodName,
        long objID,
        String targetMethodName,
        String[] signature,
        Object args) {
      this(methodName);
      // This is the same layout as the static-call overload, with "objID" in place of "className".
      put("objID", new Long(objID));
      put("methodName", targetMethodName);
      put("signature", signature);
      put("args", args);
    }

    /* ********** instance field getters ********** */

    public CallInfo(String methodName, long objID, String fieldName) {
      this(methodName);
      put("objID", new Long(objID));
      // Sends no signature; the four-argument overload below adds one.
      put("fieldName", fieldName);
    }

    public CallInfo(String methodName, long objID, String fieldName, String signature) {
      this(methodName);
      put("objID", new Long(objID));
      put("fieldName", fieldName);
      put("signature", signature);
    }

    /* ********** instance field setters ********** */

    public CallInfo(
        String methodName, long objID, String fieldName, String signature, Object val) {
      this(methodName);
      put("objID", new Long(objID));
      put("fieldName", fieldName);
      put("signature", signature);
      // The instance field setters and both instance event operations end up here, so "fieldName"
      // and "val" can hold an event name and value.
      put("val", val);
    }

    /* ********** static field getters ********** */

    public CallInfo(
        String methodName, String className, String fieldName, Object[] genericParams) {
      this(methodName);
      put("className", className);
      put("fieldName", fieldName);
      // "genericParams" is stored as the caller passed it, possibly null.
      put("genericParams", genericParams);
    }

    public CallInfo(
        String methodName,
        String className,
        String fieldName,
        Object[] genericParams,
        String signature) {
      this(methodName);
      put("className", className);
      put("fieldName", fieldName);
      put("signature", signature);
      // The keys are the same as the overload above, plus "signature".
      put("genericParams", genericParams);
    }

    /* ********** static field setters ********** */

    public CallInfo(
        String methodName, String className, String fieldName, String signature, Object val) {
      this(methodName);
      put("className", className);
      put("fieldName", fieldName);
      put("signature", signature);
      // addStaticEvent and removeStaticEvent bind here, because their argument types fit this
      // five-parameter list.
      put("val", val);
    }

    public CallInfo(
        String methodName,
        String className,
        String fieldName,
        String signature,
        Object val,
        Object[] genericParams) {
      this(methodName);
      put("className", className);
      put("fieldName", fieldName);
      put("signature", signature);
      put("val", val);
      // The static field setters bind here. The setter value goes under "val" and the generic
      // parameters under "genericParams".
      put("genericParams", genericParams);
    }

    /* ********** instance property getters ********** */

    public CallInfo(
        String methodName,
        boolean isGet,
        long objID,
        String propertyName,
        String[] signature,
        Object[] indexes) {
      // isGet isn't stored; it only makes this parameter list distinct from the virtual-call
      // overload.
      this(methodName);
      put("objID", new Long(objID));
      put("propertyName", propertyName);
      put("signature", signature);
      put("indexes", indexes);
    }

    public CallInfo(
        String methodName,
        boolean isGet,
        long objID,
        String propertyName,
        String signature,
        String[] indexSignature,
        Object[] indexes) {
      // Here too isGet only picks the overload; the map receives "signature" and "indexSignature"
      // side by side.
      this(methodName);
      put("objID", new Long(objID));
      put("propertyName", propertyName);
      put("signature", signature);
      put("indexSignature", indexSignature);
      put("indexes", indexes);
    }

    /* ********** instance property setters ********** */

    public CallInfo(
        String methodName,
        long objID,
        String propertyName,
        String signature,
        Object val,
        String[] indexSignature,
        Object[] indexes) {
      // These keys are the same as the instance property getter's, plus "val".
      this(methodName);
      put("objID", new Long(objID));
      put("propertyName", propertyName);
      put("signature", signature);
      put("val", val);
      put("indexSignature", indexSignature);
      put("indexes", indexes);
    }

    /* ********** static property getters ********** */

    public CallInfo(
        String methodName,
        boolean isGet,
        String className,
        String propertyName,
        String[] signature,
        Object[] indexes) {
      // isGet only keeps this list apart from the static-call overload; "className" replaces
      // "objID".
      this(methodName);
      put("className", className);
      put("propertyName", propertyName);
      put("signature", signature);
      put("indexes", indexes);
    }

    public CallInfo(
        String methodName,
        String className,
        String propertyName,
        String signature,
        String[] indexSignature,
        Object[] indexes) {
      // Java chooses this overload over the static-field-setter one when the fifth argument is
      // typed String[], as in getObjectStaticProperty.
      this(methodName);
      put("className", className);
      put("propertyName", propertyName);
      put("signature", signature);
      put("indexSignature", indexSignature);
      put("indexes", indexes);
    }

    /* ********** static property setters ********** */

    public CallInfo(
        String methodName,
        String className,
        String propertyName,
        String signature,
        Object val,
        String[] indexSignature,
        Object[] indexes) {
      // This is the static counterpart of the instance property setter overload: it stores
      // "className" where that one stores "objID", with "val", "indexSignature" and "indexes"
      // alongside.
      this(methodName);
      put("className", className);
      put("propertyName", propertyName);
      put("signature", signature);
      put("val", val);
      put("indexSignature", indexSignature);
      put("indexes", indexes);
    }
  }
}
