package cn.com.syverio.hssweb.administrator.configfilemng;

/**
 * Base with static accessors. Static methods are hidden, not overridden, so callers must name
 * HsswebConfig to reach its parser.
 */
public class HsConfig {
	
	private static Object object = null;

	/**
	 * Empty here, so reLoadObject on this class does nothing.
	 */
	public static void openParser() throws Exception{
		
	}
	/**
	 * <p>
	 * 此方法通过一个唯一的标识名称获得这么一个对象
	 * 由子类来实现并返回这个对象
	 * 此对象可以为任意类型的对象
	 * </p>
	 *
	 * @param key 标识配置文件中各组参数的关键字
	 *
	 * @return 此关键字对应的任意类型的对象
	 * @throws Exception
	 */
	public static Object getObject( String key ) throws Exception {
	    return object;
	} 
	
	/**
	 * 当配置文件发生变化时，可以调用此方法来更新配置文件里的信息。
	 * @throws Exception
	 */
	public static void reLoadObject() throws Exception{
		openParser();
	}
}
