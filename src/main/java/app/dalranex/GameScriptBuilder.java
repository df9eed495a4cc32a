package app.dalranex;

import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GameScriptBuilder {
  public final String assetPath;
  public final String pageHtml;
  public final String injectedScript;

  public GameScriptBuilder(final String assetPath, final String pageHtml, final boolean ownAimStartsEnabled) {
    if (!assetPath.matches("/assets/index-[\\w-]+\\.js")) throw new IllegalArgumentException("Arquivo do jogo inválido");
    this.assetPath = assetPath;
    this.pageHtml = pageHtml;
    if (pageHtml.length() < 10_000 || pageHtml.trim().startsWith("<")) {
      throw new IllegalArgumentException("Resposta do jogo inválida");
    }
    // Locate the game's internal function names so they can be exposed to the injected script.
    final String trajectoryName = ProtectedAssets.extractUnique(pageHtml, "function ([\\w$]+)\\(\\{x0:[\\w$]+,y0:[\\w$]+,angDeg:[\\w$]+,v0:[\\w$]+,weight:", 1, "trajetória");
    final String forceName = ProtectedAssets.extractUnique(pageHtml, "function ([\\w$]+)\\(e\\)\\{return Math.floor\\(234\\*[\\w$]+\\(e\\)/100\\)", 1, "força do disparo");
    final String muzzleName = ProtectedAssets.extractUnique(pageHtml, "function ([\\w$]+)\\(e,t,n,a=0,o=\"default\"\\)\\{const s=[\\w$]+\\(o\\)\\?n===\"left\"\\?\"right\":\"left\":n;return", 1, "canhão");
    final String velocityName = ProtectedAssets.extractUnique(pageHtml, "function ([\\w$]+)\\(e,t\\)\\{if\\(e\\._gb\\)\\{const a=[\\w$]+\\(e\\._gb,t\\);return\\{vx:a.vx,vy:a.vy\\}\\}", 1, "velocidade");
    final String mobileLoaderName = ProtectedAssets.extractUnique(pageHtml, "async function ([\\w$]+)\\(e\\)\\{if\\([\\w$]+\\.has\\(e\\)\\)[\\s\\S]{0,170}?loadMobileModule:t\\},\\{JS_MAP:n\\}", 1, "veículos");
    final String mobileHasName = ProtectedAssets.extractUnique(pageHtml, "function ([\\w$]+)\\(e\\)\\{return!!([\\w$]+)\\[e\\]\\}function ([\\w$]+)\\(e\\)\\{return \\2\\[e\\]\\?\\?null\\}", 1, "catálogo carregado");
    final String mobileGetName = ProtectedAssets.extractUnique(pageHtml, "function ([\\w$]+)\\(e\\)\\{return!!([\\w$]+)\\[e\\]\\}function ([\\w$]+)\\(e\\)\\{return \\2\\[e\\]\\?\\?null\\}", 3, "catálogo carregado");
    final String configRegistryName = ProtectedAssets.extractUnique(pageHtml, "function ([\\w$]+)\\(e\\)\\{return\\(([\\w$]+)==null\\?void 0:\\2\\.get\\(e\\)\\)\\?\\?null\\}", 1, "configuração");
    final String configMapName = ProtectedAssets.extractUnique(pageHtml, "function ([\\w$]+)\\(e\\)\\{return\\(([\\w$]+)==null\\?void 0:\\2\\.get\\(e\\)\\)\\?\\?null\\}", 2, "configuração");
    final String catalogLoaderName = ProtectedAssets.extractUnique(pageHtml, "function ([\\w$]+)\\(\\)\\{return [\\w$]+\\?\\?([\\w$]+)\\(\\)\\}async function [\\w$]+\\(\\{bust:e\\}\\)\\{try\\{const\\{mobiles:t\\}=await [\\w$]+\\.mobiles.list\\(e\\)", 1, "carregar catálogo");
    final String gameGetterName = ProtectedAssets.extractUnique(pageHtml, "([\\w$]+)\\.onFire=\\([\\w$]+,[\\w$]+\\)=>\\{(?:var [\\w$]+(?:,[\\w$]+)*;)?const [\\w$]+=\\{1:\"standard\",2:\"heavy\",3:\"nuke\"\\}", 1, "partida");
    final String accountGetterName = ProtectedAssets.extractUnique(pageHtml, "function ([\\w$]+)\\(\\)\\{return [\\w$]+\\}let [\\w$]+=null;function [\\w$]+\\(\\)\\{return [\\w$]+\\}function [\\w$]+\\(e\\)\\{if\\([\\w$]+=e,e\\)\\{e.levelCode=", 1, "conta");
    final Matcher presenceSetter = Pattern.compile("function [\\w$]+\\(e\\)\\{([\\w$]+)=e,[\\w$]+&&[\\w$]+\\.emit\\(\"presence:update\",e\\)\\}").matcher(pageHtml);
    final String presenceGetterName = presenceSetter.find() ? presenceSetter.group(1) : "null";
    final StringBuilder rawScript = new StringBuilder().append("\n;globalThis.r291bdbd35d5ba6f6956f2350={");
    rawScript.append("getPresence:()=>");
    rawScript.append(presenceGetterName);
    rawScript.append(",getGame:()=>");
    rawScript.append(gameGetterName);
    rawScript.append(",getAccount:");
    rawScript.append(accountGetterName);
    rawScript.append(",loadMobile:name=>");
    rawScript.append(mobileHasName);
    rawScript.append("(name)?Promise.resolve(");
    rawScript.append(mobileGetName);
    rawScript.append("(name)):");
    rawScript.append(mobileLoaderName);
    rawScript.append("(name),config:");
    rawScript.append(configRegistryName);
    rawScript.append(",listConfigs:async()=>{await ");
    rawScript.append(catalogLoaderName);
    rawScript.append("();return ");
    rawScript.append(configMapName);
    rawScript.append("?Array.from(");
    rawScript.append(configMapName);
    rawScript.append(".values()):[]},ballistic:");
    rawScript.append(trajectoryName);
    rawScript.append(",powerToSpeed:");
    rawScript.append(forceName);
    rawScript.append(",muzzle:");
    rawScript.append(muzzleName);
    rawScript.append(",velocity:");
    rawScript.append(velocityName);
    rawScript.append(",loadShell:");
    String shellLoader;
    final Matcher projectileMatcher = Pattern.compile("[{};]precomputeTrajectory\\([^)]*\\)\\{").matcher(pageHtml);
    if (projectileMatcher.find()) {
      final int start = projectileMatcher.start();
      if (projectileMatcher.find()) throw new IllegalArgumentException("Simulação de projéteis ambígua");
      // The projectile class is the last class declared before the trajectory method.
      Matcher classes = Pattern.compile("\\bclass ([\\w$]+)(?: extends [\\w$]+)?\\{").matcher(pageHtml.substring(0, start));
      String shellClass = null;
      while (classes.find()) shellClass = classes.group(1);
      if (shellClass == null) throw new IllegalArgumentException("Classe de projéteis indisponível");
      shellLoader = "()=>Promise.resolve({S:" + shellClass + "})";
    } else {
      final Matcher shellMatcher = Pattern.compile("assets/(shell-[\\w-]+\\.js)").matcher(pageHtml);
      final HashSet<String> shellFiles = new HashSet<>();
      while (shellMatcher.find()) shellFiles.add(shellMatcher.group(1));
      if (shellFiles.size() != 1) throw new IllegalArgumentException("Motor de projéteis incompatível");
      shellLoader = "()=>import('/assets/" + shellFiles.iterator().next() + "')";
    }
    rawScript.append(shellLoader);
    rawScript.append(",selfTest:");
    rawScript.append(ownAimStartsEnabled);
    injectedScript = rawScript.append("};\n").toString();
  }
}
