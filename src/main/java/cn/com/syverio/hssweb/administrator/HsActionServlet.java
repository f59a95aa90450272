/*
 * Runs once at servlet start-up. It first removes native library files left in the configured user
 * directory, then loads the XML configuration into HsswebConfig, then initialises the
 * ARConnectionPool handle. Reading the userdir entry already triggers a configuration load through
 * HsswebConfig.getObject, so the later openParser call parses the file a second time. Any
 * Throwable from these steps is stored in the servlet context under INIT_ERROR_KEY rather than
 * thrown.
 */
package cn.com.syverio.hssweb.administrator;

import cn.com.syverio.hssweb.ARConnectionPool;
import cn.com.syverio.hssweb.administrator.configfilemng.HsswebConfig;

import java.io.File;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class HsActionServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    
    public void init() throws ServletException {
        super.init(); 
        try{ 
            System.out.println("\u6b63\u5728\u5220\u9664\u4ee5\u524d\u5907\u7528\u7684\u52a8\u6001\u5e93!");  //$NON-NLS-1$
            this.deleteLib();
            HsswebConfig.openParser();
            ARConnectionPool hcp = ARConnectionPool.getHandle();
            hcp.mngInit(); 
            System.out.println("\u7cfb\u7edf\u521d\u59cb\u5316\u5b8c\u6bd5!");  //$NON-NLS-1$
        }catch (Throwable e) {
            getServletContext().setAttribute("INIT_ERROR_KEY", e);
            System.out.println("system init error!" + e); //$NON-NLS-1$
        } 
    }  
    /**
     * Returns the trimmed first userdir entry, which is the path attribute. It returns null when
     * the lookup throws, when the lookup returns null, or when no path was read.
     */
    private String getUserDir(){
        
        String[] userdirConfig = null;
        try{ 
            userdirConfig =  (String[]) HsswebConfig.getObject("userdir"); //$NON-NLS-1$
        }catch(Throwable e){           
        }
        if (userdirConfig == null || userdirConfig[0] == null) return null;
        return userdirConfig[0].trim();
        
    }
    private void deleteLib(){ 
        String userdir = this.getUserDir();
        // Without a userdir entry there is no copy to delete.
        if (userdir == null) return;
        String last = "dll"; //$NON-NLS-1$
        int lastLength = 3;
        String name = "arlib";  //$NON-NLS-1$
        // The first separator character picks the naming scheme: '/' selects libarlib files ending
        // in so, and anything else selects arlib files ending in dll.
        char Os = System.getProperty("file.separator").charAt(0); //$NON-NLS-1$
        if(Os == '/'){ 
            userdir = userdir.concat("/"); //$NON-NLS-1$
            last = "so"; //$NON-NLS-1$
            name = "libarlib";  //$NON-NLS-1$
            lastLength = 2;
        }else{
            userdir = userdir.concat("\\");  //$NON-NLS-1$
        }
        File dir = new File(userdir);
        // list returns null when userdir is not a readable directory, which ends the cleanup
        // without output.
        String[] names = dir.list(); 
        if(names == null){
            return;
        }        
        for(int i=0;i<names.length;i++){
            if(names[i].length() <= lastLength) continue;
            // Only the trailing characters are compared, with no dot required, so on '/' systems
            // both libarlib.so and libarlibso pass, while arlib.dll.bak fails the dll check.
            if(! (last.equals(names[i].substring(names[i].length() - lastLength, names[i].length())) )) continue;
           if(names[i].indexOf(name) < 0) continue; 
           File target = new File(userdir + names[i]);
           if(target.exists()){
              target.delete();   
              System.out.println("\u5220\u9664lib" + target.getName()); //$NON-NLS-1$
           }else{
              System.out.println(names[i] + "is not exists"); //$NON-NLS-1$ 
           }
           
        } 
    } 

}
