/*
 * Every instance operation addresses its .NET object by a long id, which is the theObjID of a
 * proxy, and every static operation addresses it by a class name. For calls, fields and properties
 * there is one method for each Java primitive result or value type, plus an Object form. Calls
 * also have a Hashtable refOut form. Callers get an implementation from
 * DotNetObjectBase.getCurrentDotNetSideProxy or from the myDotNetSideProxy field that proxies and
 * override calls carry. The shown callers pass arguments already converted by
 * DotNetObjectBase.convertArgsFromJava. Object results come back in their .NET-side form, for
 * DotNetObjectBase.convertObjToJava to turn into proxies.
 */
package com.jalvivik.jnbcore;

import java.util.Hashtable;

/**
 * The operations that Java code and generated proxies run on a .NET side. DotNetSideProxy sends
 * each one to the .NET side as a request.
 */
public interface IDotNetSideProxy {
  String getName();

  String getHost();

  int getPort();

  void poll() throws Throwable;

  /**
   * Declares no checked exception, so callers need no Throwable handler around it, unlike most
   * members here.
   */
  void close();

  /**
   * Also declares no checked exception and returns nothing, so any failure here can only reach the
   * caller as an unchecked exception.
   */
  void synchronizedCall(long objID, String methodName, String[] signature, Object[] args);

  /**
   * DotNetObjectBase.constructDotNetObject passes the class name chosen by Overrides, then binds
   * the returned id in objMap; signature holds one .NET type name for each argument at the same
   * index.
   */
  JNBDotNetObjID construct(String className, String[] signature, Object[] args) throws Throwable;

  /**
   * DotNetObjectBase.release calls this only after unregistering the override and removing the id
   * from objMap, so if this throws, the proxy is already unmapped; the id must not be used again
   * afterwards.
   */
  void release(long objID) throws Throwable;

  Object getValue(long objID, boolean isJavaBean) throws Throwable;

  /**
   * Several-id form of getValue, with one isJavaBean flag for all ids.
   */
  Object[] getValueArray(long[] objIDs, boolean isJavaBean) throws Throwable;

  /**
   * DotNetOverrideManager.returnResult uses this on OverridesInternal with the signature
   * System.Int64, System.Boolean, System.Object and the arguments call id, isReturnValue flag and
   * result; a failure is only printed there, so the .NET caller may not get its result.
   */
  void voidStaticCall(String className, String methodName, String[] signature, Object[] args) throws Throwable;

  /**
   * Each typed static-call variant returns the result as that Java primitive, so a caller picks
   * the variant that matches the .NET method's return type.
   */
  int intStaticCall(String className, String methodName, String[] signature, Object[] args) throws Throwable;

  short shortStaticCall(String className, String methodName, String[] signature, Object[] args) throws Throwable;

  long longStaticCall(String className, String methodName, String[] signature, Object[] args) throws Throwable;

  float floatStaticCall(String className, String methodName, String[] signature, Object[] args) throws Throwable;

  double doubleStaticCall(String className, String methodName, String[] signature, Object[] args) throws Throwable;

  char charStaticCall(String className, String methodName, String[] signature, Object[] args) throws Throwable;

  byte byteStaticCall(String className, String methodName, String[] signature, Object[] args) throws Throwable;

  boolean booleanStaticCall(String className, String methodName, String[] signature, Object[] args) throws Throwable;

  /**
   * getNextOverrideCall treats any Throwable from this as an unreachable side and sleeps, and
   * treats a result that is not an Object[] as no pending call. makeDotNetEnum passes the
   * System.Enum.Parse result to convertObjToJava, and passes the ArgConverter.getType result
   * straight back as a System.Type argument.
   */
  Object objectStaticCall(String className, String methodName, String[] signature, Object[] args) throws Throwable;

  Hashtable refOutStaticCall(String className, String methodName, String[] signature, Object[] args) throws Throwable;

  /**
   * Virtual calls take the same signature and argument arrays as static calls but target the
   * object whose id is objID, so a released id must not be passed.
   */
  void voidVirtualCall(long objID, String methodName, String[] signature, Object[] args) throws Throwable;

  int intVirtualCall(long objID, String methodName, String[] signature, Object[] args) throws Throwable;

  short shortVirtualCall(long objID, String methodName, String[] signature, Object[] args) throws Throwable;

  long longVirtualCall(long objID, String methodName, String[] signature, Object[] args) throws Throwable;

  float floatVirtualCall(long objID, String methodName, String[] signature, Object[] args) throws Throwable;

  double doubleVirtualCall(long objID, String methodName, String[] signature, Object[] args) throws Throwable;

  char charVirtualCall(long objID, String methodName, String[] signature, Object[] args) throws Throwable;

  byte byteVirtualCall(long objID, String methodName, String[] signature, Object[] args) throws Throwable;

  boolean booleanVirtualCall(long objID, String methodName, String[] signature, Object[] args) throws Throwable;

  /**
   * As with objectStaticCall, a .NET object comes back as a JNBDotNetObjID until convertObjToJava
   * maps it to its live or new proxy.
   */
  Object objectVirtualCall(long objID, String methodName, String[] signature, Object[] args) throws Throwable;

  Hashtable refOutVirtualCall(long objID, String methodName, String[] signature, Object[] args) throws Throwable;

  /**
   * The primitive field getters take no signature. Only the Object getter and the setters carry
   * one, and it is a single String, not an array as in calls.
   */
  int getIntInstanceField(long objID, String fieldName) throws Throwable;

  short getShortInstanceField(long objID, String fieldName) throws Throwable;

  long getLongInstanceField(long objID, String fieldName) throws Throwable;

  float getFloatInstanceField(long objID, String fieldName) throws Throwable;

  double getDoubleInstanceField(long objID, String fieldName) throws Throwable;

  char getCharInstanceField(long objID, String fieldName) throws Throwable;

  byte getByteInstanceField(long objID, String fieldName) throws Throwable;

  boolean getBooleanInstanceField(long objID, String fieldName) throws Throwable;

  Object getObjectInstanceField(long objID, String fieldName, String signature) throws Throwable;

  /**
   * Each setter passes the value as the Java primitive of its variant, with the field's .NET type
   * in signature.
   */
  void setIntInstanceField(long objID, String fieldName, String signature, int value) throws Throwable;

  void setShortInstanceField(long objID, String fieldName, String signature, short value) throws Throwable;

  void setLongInstanceField(long objID, String fieldName, String signature, long value) throws Throwable;

  void setFloatInstanceField(long objID, String fieldName, String signature, float value) throws Throwable;

  void setDoubleInstanceField(long objID, String fieldName, String signature, double value) throws Throwable;

  void setCharInstanceField(long objID, String fieldName, String signature, char value) throws Throwable;

  void setByteInstanceField(long objID, String fieldName, String signature, byte value) throws Throwable;

  void setBooleanInstanceField(long objID, String fieldName, String signature, boolean value) throws Throwable;

  void setObjectInstanceField(long objID, String fieldName, String signature, Object value) throws Throwable;

  /**
   * Static field members add genericParams, and their order differs by kind: getObjectStaticField
   * takes genericParams before signature, while every setter takes value first and genericParams
   * last.
   */
  int getIntStaticField(String className, String fieldName, Object[] genericParams) throws Throwable;

  short getShortStaticField(String className, String fieldName, Object[] genericParams) throws Throwable;

  long getLongStaticField(String className, String fieldName, Object[] genericParams) throws Throwable;

  float getFloatStaticField(String className, String fieldName, Object[] genericParams) throws Throwable;

  double getDoubleStaticField(String className, String fieldName, Object[] genericParams) throws Throwable;

  char getCharStaticField(String className, String fieldName, Object[] genericParams) throws Throwable;

  byte getByteStaticField(String className, String fieldName, Object[] genericParams) throws Throwable;

  boolean getBooleanStaticField(String className, String fieldName, Object[] genericParams) throws Throwable;

  Object getObjectStaticField(String className, String fieldName, Object[] genericParams, String signature) throws Throwable;

  void setIntStaticField(String className, String fieldName, String signature, int value, Object[] genericParams) throws Throwable;

  void setShortStaticField(String className, String fieldName, String signature, short value, Object[] genericParams) throws Throwable;

  void setLongStaticField(String className, String fieldName, String signature, long value, Object[] genericParams) throws Throwable;

  void setFloatStaticField(String className, String fieldName, String signature, float value, Object[] genericParams) throws Throwable;

  void setDoubleStaticField(String className, String fieldName, String signature, double value, Object[] genericParams) throws Throwable;

  void setCharStaticField(String className, String fieldName, String signature, char value, Object[] genericParams) throws Throwable;

  void setByteStaticField(String className, String fieldName, String signature, byte value, Object[] genericParams) throws Throwable;

  void setBooleanStaticField(String className, String fieldName, String signature, boolean value, Object[] genericParams) throws Throwable;

  void setObjectStaticField(String className, String fieldName, String signature, Object value, Object[] genericParams) throws Throwable;

  /**
   * The primitive property getters take a String[] signature that goes with indexes.
   */
  int getIntInstanceProperty(long objID, String propertyName, String[] signature, Object[] indexes) throws Throwable;

  short getShortInstanceProperty(long objID, String propertyName, String[] signature, Object[] indexes) throws Throwable;

  long getLongInstanceProperty(long objID, String propertyName, String[] signature, Object[] indexes) throws Throwable;

  float getFloatInstanceProperty(long objID, String propertyName, String[] signature, Object[] indexes) throws Throwable;

  double getDoubleInstanceProperty(long objID, String propertyName, String[] signature, Object[] indexes) throws Throwable;

  char getCharInstanceProperty(long objID, String propertyName, String[] signature, Object[] indexes) throws Throwable;

  byte getByteInstanceProperty(long objID, String propertyName, String[] signature, Object[] indexes) throws Throwable;

  boolean getBooleanInstanceProperty(long objID, String propertyName, String[] signature, Object[] indexes) throws Throwable;

  /**
   * The Object getter and every property setter instead take a single signature for the property
   * plus a separate indexSignature array for indexes.
   */
  Object getObjectInstanceProperty(long objID, String propertyName, String signature, String[] indexSignature, Object[] indexes) throws Throwable;

  void setIntInstanceProperty(long objID, String propertyName, String signature, int value, String[] indexSignature, Object[] indexes) throws Throwable;

  void setShortInstanceProperty(long objID, String propertyName, String signature, short value, String[] indexSignature, Object[] indexes) throws Throwable;

  void setLongInstanceProperty(long objID, String propertyName, String signature, long value, String[] indexSignature, Object[] indexes) throws Throwable;

  void setFloatInstanceProperty(long objID, String propertyName, String signature, float value, String[] indexSignature, Object[] indexes) throws Throwable;

  void setDoubleInstanceProperty(long objID, String propertyName, String signature, double value, String[] indexSignature, Object[] indexes) throws Throwable;

  void setCharInstanceProperty(long objID, String propertyName, String signature, char value, String[] indexSignature, Object[] indexes) throws Throwable;

  void setByteInstanceProperty(long objID, String propertyName, String signature, byte value, String[] indexSignature, Object[] indexes) throws Throwable;

  void setBooleanInstanceProperty(long objID, String propertyName, String signature, boolean value, String[] indexSignature, Object[] indexes) throws Throwable;

  void setObjectInstanceProperty(long objID, String propertyName, String signature, Object value, String[] indexSignature, Object[] indexes) throws Throwable;

  /**
   * Static properties have the same shapes as the instance ones, with className in place of objID.
   */
  int getIntStaticProperty(String className, String propertyName, String[] signature, Object[] indexes) throws Throwable;

  short getShortStaticProperty(String className, String propertyName, String[] signature, Object[] indexes) throws Throwable;

  long getLongStaticProperty(String className, String propertyName, String[] signature, Object[] indexes) throws Throwable;

  float getFloatStaticProperty(String className, String propertyName, String[] signature, Object[] indexes) throws Throwable;

  double getDoubleStaticProperty(String className, String propertyName, String[] signature, Object[] indexes) throws Throwable;

  char getCharStaticProperty(String className, String propertyName, String[] signature, Object[] indexes) throws Throwable;

  byte getByteStaticProperty(String className, String propertyName, String[] signature, Object[] indexes) throws Throwable;

  boolean getBooleanStaticProperty(String className, String propertyName, String[] signature, Object[] indexes) throws Throwable;

  Object getObjectStaticProperty(String className, String propertyName, String signature, String[] indexSignature, Object[] indexes) throws Throwable;

  void setIntStaticProperty(String className, String propertyName, String signature, int value, String[] indexSignature, Object[] indexes) throws Throwable;

  void setShortStaticProperty(String className, String propertyName, String signature, short value, String[] indexSignature, Object[] indexes) throws Throwable;

  void setLongStaticProperty(String className, String propertyName, String signature, long value, String[] indexSignature, Object[] indexes) throws Throwable;

  void setFloatStaticProperty(String className, String propertyName, String signature, float value, String[] indexSignature, Object[] indexes) throws Throwable;

  void setDoubleStaticProperty(String className, String propertyName, String signature, double value, String[] indexSignature, Object[] indexes) throws Throwable;

  void setCharStaticProperty(String className, String propertyName, String signature, char value, String[] indexSignature, Object[] indexes) throws Throwable;

  void setByteStaticProperty(String className, String propertyName, String signature, byte value, String[] indexSignature, Object[] indexes) throws Throwable;

  void setBooleanStaticProperty(String className, String propertyName, String signature, boolean value, String[] indexSignature, Object[] indexes) throws Throwable;

  void setObjectStaticProperty(String className, String propertyName, String signature, Object value, String[] indexSignature, Object[] indexes) throws Throwable;

  /**
   * Events come in add and remove pairs. The static ones are addressed by class name and the
   * instance ones by objID, and each takes one signature string and the handler value as an
   * Object.
   */
  void addStaticEvent(String className, String eventName, String signature, Object value) throws Throwable;

  void addInstanceEvent(long objID, String eventName, String signature, Object value) throws Throwable;

  void removeStaticEvent(String className, String eventName, String signature, Object value) throws Throwable;

  void removeInstanceEvent(long objID, String eventName, String signature, Object value) throws Throwable;

}
