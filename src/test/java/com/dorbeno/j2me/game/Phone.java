package com.dorbeno.j2me.game;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Timer;
import java.util.concurrent.Callable;

/**
 * The game started in MicroEmulator's headless phone, in-process. Each phone
 * has a class loader of its own, so every start begins with fresh statics;
 * the game is reached through reflection.
 */
final class Phone implements AutoCloseable
{
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  static final File JAD = new File(System.getProperty("jad", "target/bassfishing.jad"));

  private final URLClassLoader loader;

  /** Starts the game with the shipped JAD and a record store in memory. */
  Phone() throws Exception { this(JAD, null); }

  /** Starts the game with the given JAD; with a folder, the record store is kept in files there. */
  Phone(File jad, File rmsFolder) throws Exception
  {
    URL emulator = org.microemu.app.Headless.class.getProtectionDomain().getCodeSource().getLocation();
    loader = new URLClassLoader(new URL[] {emulator, new File("target/classes").toURI().toURL()},
      ClassLoader.getPlatformClassLoader());
    if (rmsFolder != null) { set("org.microemu.app.Config", "meHome", rmsFolder); }
    Thread thread = Thread.currentThread();
    ClassLoader old = thread.getContextClassLoader();
    thread.setContextClassLoader(loader);
    try
    {
      loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null, (Object) new String[] {
        "--quiet", "--usesystemclassloader", "--resizableDevice", "240", "320", "--rms", rmsFolder == null ? "memory" : "file",
        "--propertiesjad", jad.getAbsolutePath(), "com.dorbeno.j2me.game.GameApp"});
    }
    finally { thread.setContextClassLoader(old); }
  }

  /** A copy of the shipped JAD with more properties. */
  static File jadWith(String properties) throws Exception
  {
    File jad = File.createTempFile("bass", ".jad");
    jad.deleteOnExit();
    try (FileWriter out = new FileWriter(jad))
    {
      out.write(new String(Files.readAllBytes(JAD.toPath()), "UTF-8"));
      out.write(properties);
    }
    return jad;
  }

  // ---- keys and time

  void press(int key) throws Exception
  {
    keyEvent("keyPressed", key);
    pause(90);
    keyEvent("keyReleased", key);
    pause(90);
  }

  void hold(int key, int ms) throws Exception
  {
    keyEvent("keyPressed", key);
    pause(ms);
    keyEvent("keyReleased", key);
    pause(90);
  }

  void keyDown(int key) throws Exception { keyEvent("keyPressed", key); }

  void keyUp(int key) throws Exception { keyEvent("keyReleased", key); }

  private void keyEvent(String event, int key) throws Exception
  {
    Object access = displayAccess();
    loader.loadClass("org.microemu.DisplayAccess").getMethod(event, int.class).invoke(access, key);
  }

  static void pause(int ms) throws InterruptedException { Thread.sleep(ms); }

  /** Waits until the condition holds; fails after the time. */
  void waitFor(String what, int ms, Callable<Boolean> condition) throws Exception
  {
    long end = System.currentTimeMillis() + ms;
    while (!condition.call())
    {
      if (System.currentTimeMillis() > end) { throw new AssertionError("timed out waiting for " + what); }
      pause(20);
    }
  }

  /** Presses the keys, then waits for the scene. */
  void go(String sceneField, int... keys) throws Exception
  {
    for (int key : keys) { press(key); }
    waitForScene(sceneField);
  }

  /** Waits until the menus take keys again (their slide has ended) and the scene is the given one. */
  void waitForScene(String sceneField) throws Exception
  {
    final Object scene = get("com.dorbeno.j2me.game.MainMenu", sceneField);
    waitFor(sceneField, 5000, () -> get("unnamed.SceneManager", "currentScene") == scene
      && ((Integer) get("unnamed.SceneManager", "state")) == 1);
  }

  // ---- the game's state

  Object get(String className, String field) throws Exception
  {
    return field(loader.loadClass(className), field).get(null);
  }

  void set(String className, String field, Object value) throws Exception
  {
    field(loader.loadClass(className), field).set(null, value);
  }

  static Object get(Object target, String field) throws Exception
  {
    return field(target.getClass(), field).get(target);
  }

  static void set(Object target, String field, Object value) throws Exception
  {
    field(target.getClass(), field).set(target, value);
  }

  private static Field field(Class<?> type, String name) throws Exception
  {
    for (Class<?> c = type; c != null; c = c.getSuperclass())
    {
      for (Field f : c.getDeclaredFields())
      {
        if (f.getName().equals(name)) { f.setAccessible(true); return f; }
      }
    }
    throw new NoSuchFieldException(name);
  }

  Object call(String className, String method, Object... args) throws Exception
  {
    return invoke(loader.loadClass(className), null, method, args);
  }

  static Object call(Object target, String method, Object... args) throws Exception
  {
    return invoke(target.getClass(), target, method, args);
  }

  private static Object invoke(Class<?> type, Object target, String name, Object[] args) throws Exception
  {
    for (Class<?> c = type; c != null; c = c.getSuperclass())
    {
      for (Method m : c.getDeclaredMethods())
      {
        if (m.getName().equals(name) && m.getParameterCount() == args.length)
        {
          m.setAccessible(true);
          return m.invoke(target, args);
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** The text of a label, or of each label of a text layout, joined. */
  static String text(Object widget) throws Exception
  {
    if (widget.getClass().getSimpleName().equals("Label")) { return (String) get(widget, "text"); }
    StringBuilder all = new StringBuilder();
    for (Object item : (java.util.Vector<?>) get(widget, "items")) { all.append(text(item)).append(' '); }
    return all.toString().replaceAll("\\s+", " ").trim();
  }

  /** Runs the code while the game is paused, so that no frame runs at the same time. */
  <T> T paused(Callable<T> code) throws Exception
  {
    set("com.dorbeno.j2me.lib.sys.Application", "paused", true);
    pause(100);
    try { return code.call(); }
    finally { set("com.dorbeno.j2me.lib.sys.Application", "paused", false); }
  }

  // ---- the phone

  private Object displayAccess() throws Exception
  {
    Object midlet = call("org.microemu.MIDletBridge", "getMIDletAccess");
    return loader.loadClass("org.microemu.MIDletAccess").getMethod("getDisplayAccess").invoke(midlet);
  }

  /** True once the MIDlet has ended: the emulator shows its launcher. */
  boolean ended() throws Exception
  {
    Object midlet = call("org.microemu.MIDletBridge", "getCurrentMIDlet");
    return midlet == null || loader.loadClass("org.microemu.app.launcher.Launcher").isInstance(midlet);
  }

  /** The last frame the phone showed. */
  BufferedImage screen() throws Exception
  {
    Object device = call("org.microemu.device.DeviceFactory", "getDevice");
    Object display = loader.loadClass("org.microemu.device.Device").getMethod("getDeviceDisplay").invoke(device);
    Method getImage = loader.loadClass("org.microemu.device.DeviceDisplay").getMethod("getDisplayImage");
    waitFor("the first frame", 3000, () -> getImage.invoke(display) != null);
    Object image = getImage.invoke(display);
    java.awt.Image frame = (java.awt.Image) image.getClass().getMethod("getImage").invoke(image);
    BufferedImage copy = new BufferedImage(frame.getWidth(null), frame.getHeight(null), BufferedImage.TYPE_INT_RGB);
    copy.getGraphics().drawImage(frame, 0, 0, null);
    if (System.getProperty("shots") != null)
    {
      javax.imageio.ImageIO.write(copy, "png", new File(System.getProperty("shots"), "shot" + System.nanoTime() + ".png"));
    }
    return copy;
  }

  public void close() throws Exception
  {
    call("org.microemu.app.Common", "dispose");
    // MicroEmulator never cancels its key-release timer
    Object device = call("org.microemu.device.DeviceFactory", "getDevice");
    Object input = loader.loadClass("org.microemu.device.Device").getMethod("getInputMethod").invoke(device);
    ((Timer) get(input, "keyReleasedDelayTimer")).cancel();
    loader.close();
  }
}
