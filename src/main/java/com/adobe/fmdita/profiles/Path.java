/*
 * Splits a URI into '/' segments and finds the shortest trailing part that tells it apart from
 * another path.
 */
package com.adobe.fmdita.profiles;

import com.adobe.fmdita.common.MiscUtils;

import java.net.URI;

class Path {
    URI uri;
    int suffix;
    String[] splitfile;
    Path(URI uri){
        this.uri = uri;
        this.splitfile = MiscUtils.split(this.uri.toString(),"/");
        suffix = splitfile.length-1;
    }

    public String generateSuffix(){
        String res = "";
        for(int i=suffix;i<splitfile.length;i++){
            if(i==splitfile.length-1)
                res = res + splitfile[i];
            else
                res = res + splitfile[i] + "/";
        }
        return  res;
    }

    public void transform(Path path){
        int i = splitfile.length-1;
        int j = path.splitfile.length-1;

        // Compares segments from the end while both index values stay above 0. At the first
        // mismatch each suffix drops to that index and never rises. For example, a/x/f.dita and
        // b/y/f.dita give x/f.dita and y/f.dita.
        while((i>0) && (j>0)){
            if(this.splitfile[i].equals(path.splitfile[j])){
                i--;
                j--;
            }
            else{
                if(i<this.suffix)
                    this.suffix = i;
                if(j<path.suffix)
                    path.suffix = j;
                break;
            }
        }
    }

}
